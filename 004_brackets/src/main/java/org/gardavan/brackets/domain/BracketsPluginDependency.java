/*
 * JPA entity for table BRK_PLUGIN_DEPENDENCY. Each row pairs a plugin id with one dependency
 * string, so a plugin with several dependencies takes several rows.
 */
package org.gardavan.brackets.domain;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;

@Entity
@Table(name = "BRK_PLUGIN_DEPENDENCY")
public class BracketsPluginDependency implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The key comes from the generator registered as UUID and is stored in a 24-character column,
     * the same mapping BracketSourceTag uses.
     */
    @Id
    @GenericGenerator(name = "UUID", strategy = "org.gardavan.domain.core.ResourceUUIDGenerator")
    @GeneratedValue(generator = "UUID")
    @Column(name = "RES_ID", length = 24)
    private String id;
    /**
     * Plugin id and dependency are plain strings of up to 128 and 255 characters; no relation or
     * unique constraint is declared, so duplicate pairs are not rejected here.
     */
    @Column(name = "PLUGIN_ID", length = 128)
    private String pluginId;
    @Column(name = "DEPENDENCY", length = 255)
    private String dependency;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPluginId() {
        return pluginId;
    }

    public void setPluginId(String pluginId) {
        this.pluginId = pluginId;
    }

    public String getDependency() {
        return dependency;
    }

    public void setDependency(String dependency) {
        this.dependency = dependency;
    }
}
