package com.mirevo.library.wheel.widget;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * 滚轮适配器接口
 */
public interface WheelViewAdapter {
    /**
     * 获取滚轮项
     * @param index 在适配器中的项索引
     * @param convertView 回收视图，用来复用之用.
     * 如果convertView是null，那么您需要实例化新的视图，否则复用convertView
     * @param parent Parent (WheelView) view
     * @return 滚轮项视图
     */
    View getItem(int index, View convertView, ViewGroup parent);
    
    /**
     * 获取滚轮项数
     * @return 项数
     */
    int getItemsCount();
    
    /**
     * 获取空项，或者更精确的术语，滚轮项不存在于索引范围内
     * @param convertView 回收视图，用来复用之用.
     * 如果convertView是null，那么您需要实例化一个新的视图，否则复用convertView
     * @param parent Parent (WheelView) view
     * @return 空滚轮视图
     */
    View getEmptyItem(View convertView, ViewGroup parent);
    
    
    /**
     * 注册适配器改变观察器
     * @param observer 数据观察器
     */
    void registerDataSetObserver(DataSetObserver observer);
    
    /**
     * 取消适配器改变观察器的注册 
     * @param observer 数据观察器
     */
    void unregisterDataSetObserver(DataSetObserver observer);
}
