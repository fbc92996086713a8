/*
 * Declares no fields, so a serialized instance carries nothing but its class.
 */
package com.mirevo.wp.model;

import java.io.Serializable;

/** The last message of an order conversation (OrderAskListModel.LastChat). */
public class OrderAskListLastChatModel implements Serializable {
	private static final long serialVersionUID = 1L;
}
