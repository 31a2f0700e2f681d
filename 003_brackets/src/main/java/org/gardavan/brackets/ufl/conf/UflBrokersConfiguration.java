/*
 * Holds the list of broker configurations, starting as an empty linked list; the setter swaps in
 * the caller's list reference, which the getter then returns as is.
 */
package org.gardavan.brackets.ufl.conf;

import java.util.LinkedList;
import java.util.List;

public class UflBrokersConfiguration {
    protected List<UflBrokerConfiguration> uflBrokers;

    public UflBrokersConfiguration() {
        uflBrokers = new LinkedList<UflBrokerConfiguration>();
    }

    public List<UflBrokerConfiguration> getUflBrokers() {
        return uflBrokers;
    }

    public void setUflBrokers(List<UflBrokerConfiguration> uflBrokers) {
        this.uflBrokers = uflBrokers;
    }

}
