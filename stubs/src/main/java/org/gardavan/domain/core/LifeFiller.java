// Stand-in for the maker's domain library: fills the life-cycle times of a resource before it is saved.
package org.gardavan.domain.core;

import java.util.Date;

public class LifeFiller {

    public static void fill(Object object) {
        if (object instanceof Resource) {
            Resource resource = (Resource) object;
            Date now = new Date();
            if (resource.getCreatedTime() == null) {
                resource.setCreatedTime(now);
            }
            resource.setLastModifiedTime(now);
        }
    }
}
