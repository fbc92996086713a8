package com.mirevo.library.wheel.widget;

/**
 * 数据源接口
 */
public interface WheelAdapter {
    /**
     * 获取数量
     * @return the items count
     */
    public int getItemsCount();
    
    /**
     * 获取指定项
     * @param index 索引
     * @return 指定项
     */
    public String getItem(int index);
    
    /**
     * 获取最大长度
     * @return 最大长度值
     */
    public int getMaximumLength();
}
