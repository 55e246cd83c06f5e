package com.weltador.main;

/**
 * <pre>
 * 说明: 套餐、案例详情，与商品详情同一页面（goods_type 为 package 或 case）
 * </pre>
 */
public class ServiceInfoActivity extends GoodsInfoActivity {
}
