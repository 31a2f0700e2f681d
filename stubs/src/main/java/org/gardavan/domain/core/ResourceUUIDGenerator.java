// Stand-in for the maker's domain library: Hibernate id generator that keeps a preset id, else makes a 24-character one.
package org.gardavan.domain.core;

import java.io.Serializable;
import java.util.UUID;

import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.id.IdentifierGenerator;

public class ResourceUUIDGenerator implements IdentifierGenerator {

    @Override
    public Serializable generate(SharedSessionContractImplementor session, Object object) {
        Serializable id = session.getEntityPersister(null, object).getIdentifier(object, session);
        if (id != null && !id.toString().isEmpty()) {
            return id;
        }
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }
}
