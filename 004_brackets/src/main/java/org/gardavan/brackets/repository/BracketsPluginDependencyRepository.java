/*
 * Spring Data JPA repository for BracketsPluginDependency entities keyed by a String id, with
 * lookups by dependency, plugin id, or both.
 */
package org.gardavan.brackets.repository;

import java.util.List;

import org.gardavan.brackets.domain.BracketsPluginDependency;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface BracketsPluginDependencyRepository extends JpaRepository<BracketsPluginDependency, String> {

    /**
     * Single result for one dependency and plugin pair; returns null when the pair is absent and
     * throws if it is stored twice.
     */
    BracketsPluginDependency findByDependencyAndPluginId(String dependency, String pluginId);

    List<BracketsPluginDependency> findAllByDependency(String dependency);

    List<BracketsPluginDependency> findAllByPluginId(String pluginId);
}
