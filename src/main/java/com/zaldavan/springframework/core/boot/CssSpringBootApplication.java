package com.zaldavan.springframework.core.boot;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.annotation.ComponentScan;

/**
 * 
 * @ClassName: CssSpringBootApplication
 * @Description: 一个Spring Boot框架风格类似的基础脚手架
 *
 */
@ComponentScan(basePackages = "com.zaldavan")
@SpringBootApplication
@EnableFeignClients(basePackages = "com.zaldavan")
public class CssSpringBootApplication {

	/**
	 * @Title: main
	 * @Description: 启动应用
	 * @param args void
	 */
	public static void main(String[] args) {
		// Component and Feign client scanning both cover everything under com.zaldavan, not just this
		// package.
		SpringApplication.run(CssSpringBootApplication.class, args);
	}

}
