package com.teldatro.shopwebdetecttoolkit.config;

import com.teldatro.shopwebdetecttoolkit.filter.FilterTool;
import com.teldatro.shopwebdetecttoolkit.filter.ShopDetectToolkitFilter;

import java.util.Arrays;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * @Description : 注册链路过滤器
 */
@Configuration
public class FilterConfiguration {

    @Bean
    FilterRegistrationBean<ShopDetectToolkitFilter> myFilterFilterRegistrationBean() {
        FilterRegistrationBean<ShopDetectToolkitFilter> filterRegistrationBean = new FilterRegistrationBean<>();
        ShopDetectToolkitFilter filter = new ShopDetectToolkitFilter();
        filterRegistrationBean.setFilter(filter);
        // Order 100 is below the 101 of the second registration, so this filter is entered first
        // and left last.
        filterRegistrationBean.setOrder(100);
        filterRegistrationBean.setUrlPatterns(Arrays.asList("/*"));
        return filterRegistrationBean;
    }

    @Bean
    FilterRegistrationBean<FilterTool> myFilterFilterRegistrationBean1() {
        FilterRegistrationBean<FilterTool> filterRegistrationBean = new FilterRegistrationBean<>();
        FilterTool filter = new FilterTool();
        filterRegistrationBean.setFilter(filter);
        filterRegistrationBean.setOrder(101);
        filterRegistrationBean.setUrlPatterns(Arrays.asList("/*"));
        return filterRegistrationBean;
    }
}
