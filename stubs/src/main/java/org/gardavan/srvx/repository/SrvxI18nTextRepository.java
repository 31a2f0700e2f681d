// Stand-in for the maker's srvx module: the store of i18n texts.
package org.gardavan.srvx.repository;

import java.util.List;

import org.gardavan.srvx.domain.SrvxI18nText;
import org.springframework.data.jpa.repository.JpaRepository;

public interface SrvxI18nTextRepository extends JpaRepository<SrvxI18nText, String> {
    List<SrvxI18nText> findAllByOwnerId(String ownerId);

    List<SrvxI18nText> findAllByOwnerIdAndLang(String ownerId, String lang);
}
