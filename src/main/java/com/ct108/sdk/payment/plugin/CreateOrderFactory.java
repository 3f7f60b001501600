/*
 * Picks and builds the order-creation plugin for a mode. The mobile-mall mode gets
 * TcyMobileMallCreateOrderPlugin. The config mode instantiates the class named in the channel
 * config through its public no-argument constructor. Any other mode, or any reflection failure,
 * falls back to TcyCreateOrderPlugin. The chosen plugin is also kept in a static field that each
 * call overwrites.
 */
package com.ct108.sdk.payment.plugin;

import com.ct108.sdk.core.ChannelConfigHelper;

import java.lang.reflect.Constructor;

/**
 * 代码创建业务创建类
 */
public class CreateOrderFactory {

    private static CreateOrderPlugin plugin = null;

    /**
     * 根据配置选择业务创建插件
     * 
     * @param mode 代码创建模式
     */
    public static CreateOrderPlugin selectCreateOrderPugin(int mode) {

        if (mode == CreateOrderPlugin.CREATE_ORDER_MODE_BY_MOBILEMOLL) {
            plugin = new TcyMobileMallCreateOrderPlugin();
        } else if (mode == CreateOrderPlugin.CREATE_ORDER_MODE_BY_CONFIG) {
            try {
                // 选择对应的创建订单插件
                Class<?> classType = Class.forName(ChannelConfigHelper.getInstance().getCreateOrderModeClassName());
                Constructor<?> constructor = classType.getConstructor();
                // If the configured class is not a CreateOrderPlugin, the cast throws
                // ClassCastException, which the catch below handles like a missing class.
                plugin = (CreateOrderPlugin) constructor.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
                plugin = new TcyCreateOrderPlugin();
            }
        } else {
            plugin = new TcyCreateOrderPlugin();
        }
        return plugin;
    }

}
