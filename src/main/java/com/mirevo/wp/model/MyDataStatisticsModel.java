/*
 * Read-only shop statistics: four counts plus one Agent and one Fan object, and those two objects
 * stay null when nothing fills them.
 */
package com.mirevo.wp.model;

/** Counts of the user's shop, with the newest agent applicant and the newest fan. */
public class MyDataStatisticsModel {
	private int ItemCount;
	private int SupplierCount;
	private int AgentCount;
	private int FansCount;
	private Agent Agent;
	private Fan Fan;

	public int getItemCount() { return ItemCount; }
	public int getSupplierCount() { return SupplierCount; }
	public int getAgentCount() { return AgentCount; }
	public int getFansCount() { return FansCount; }
	public Agent getAgent() { return Agent; }
	public Fan getFan() { return Fan; }
}
