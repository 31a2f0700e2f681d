/*
 * Boots the Spring application: it scans three package roots for components, enables Feign clients
 * and JPA repositories, loads extra beans from an XML resource, and leaves out Mongo
 * auto-configuration. It also declares the startup initializer, the source pool service, the jar
 * gate, the datasource factory builder and the plugin helper as beans. The jar gate reads its
 * directory from the jarGate.path property, which falls back to ./connector/lib, and the plugin
 * helper is built on that same gate.
 */
package org.gardavan.brackets;

import org.gardavan.brackets.ds.DatasourceFactoryBuilder;
import org.gardavan.brackets.ds.PluginBuilderHelper;
import org.gardavan.brackets.pool.BracketSourcePoolManager;
import org.gardavan.brackets.pool.BracketSourcePoolService;
import org.gardavan.pluginx.jg.JarGate;
import org.gardavan.pluginx.jg.LocalJarGate;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.data.mongo.MongoDataAutoConfiguration;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.ImportResource;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

@SpringBootApplication(exclude = {MongoAutoConfiguration.class, MongoDataAutoConfiguration.class})
@ComponentScan({"org.gardavan.sengee","org.gardavan.brackets", "org.gardavan.srvx"})
@EnableFeignClients(basePackages = {"org.gardavan.sengee", "org.gardavan.footstone.auth.client"})
@EnableJpaRepositories(basePackages = {"org.gardavan.brackets", "org.gardavan.srvx"})
@EntityScan(basePackages = {"org.gardavan.brackets", "org.gardavan.srvx"})
@ImportResource({"classpath:application-bean.xml"})
public class BracketsApp
{
    @Value("${jarGate.path:./connector/lib}")
    private String jarGatePath;

    public static void main(String[] args) {
        SpringApplication.run(BracketsApp.class, args);
    }

    // Spring calls init after the initializer's fields are injected, so plugin descriptors and
    // default groups are loaded while the context starts.
    @Bean(initMethod = "init")
    BracketsInitializer bracketsInitializer() {
        return new BracketsInitializer();
    }

    @Bean
    BracketSourcePoolService bracketSourcePoolService() {
        return new BracketSourcePoolManager();
    }

    @Bean
    JarGate jarGate(){
        return new LocalJarGate(jarGatePath);
    }

    @Bean
    DatasourceFactoryBuilder datasourceFactoryBuilder(){
        return new DatasourceFactoryBuilder();
    }

    @Bean
    PluginBuilderHelper pluginBuilderHelper(){
        // Calling jarGate() inside this configuration class goes through Spring's bean-method
        // proxy by default, so the helper gets the singleton gate rather than a second
        // LocalJarGate.
        return new PluginBuilderHelper(jarGate());
    }
}
