/*
 * Registers a Springfox Swagger 2 Docket bean named defaultApi2, which Knife4j renders as the API
 * group "brackets". It documents every handler under the controller package, on any path.
 */
package org.gardavan.brackets.config;

import com.github.xiaoymin.knife4j.spring.annotations.EnableKnife4j;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import springfox.documentation.builders.ApiInfoBuilder;
import springfox.documentation.builders.PathSelectors;
import springfox.documentation.builders.RequestHandlerSelectors;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spring.web.plugins.Docket;
import springfox.documentation.swagger2.annotations.EnableSwagger2WebMvc;

@Configuration
@EnableSwagger2WebMvc
@EnableKnife4j
public class Knife4jConfiguration {
    /**
     * 创建API应用
     * apiInfo() 增加API相关信息
     * 通过select()函数返回一个ApiSelectorBuilder实例,用来控制哪些接口暴露给knife4j展现
     * 本例采用指定扫描的包路径来定义指定要建立API的目录
     */
    @Bean("defaultApi2")
    public Docket defaultApi2() {

        // basePackage limits documentation to classes in org.gardavan.brackets.controller, while
        // PathSelectors.any keeps every path those handlers map.
        Docket docket=new Docket(DocumentationType.SWAGGER_2)
                .apiInfo(new ApiInfoBuilder()
                        .description("# brackets RESTful APIs")
                        .termsOfServiceUrl("http://www.api-docs.example/")
                        .version("1.0")
                        .build())
                //分组名称
                .groupName("brackets")
                .select()
                .apis(RequestHandlerSelectors.basePackage("org.gardavan.brackets.controller"))
                .paths(PathSelectors.any())
                .build();

        return docket;
    }
}
