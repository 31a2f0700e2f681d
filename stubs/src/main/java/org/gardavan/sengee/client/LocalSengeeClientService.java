// Stand-in for the sengee settings service: answers from the program's own settings, sengee.services.<serviceId>.
package org.gardavan.sengee.client;

import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;

public class LocalSengeeClientService implements SengeeClientService, EnvironmentAware {

    private Environment environment;

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    @Override
    public String getString(String serviceId) {
        return environment.getProperty("sengee.services." + serviceId);
    }
}
