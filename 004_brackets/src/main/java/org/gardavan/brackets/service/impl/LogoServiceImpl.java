/*
 * Stores logo images as Base64 text keyed by the base name of the uploaded file, and reads them
 * back by that key. save reads the file at filePath, encodes it, and then updates the existing row
 * for the key or creates a new one. getLogo returns the stored text, or an empty string when no
 * row exists.
 */
package org.gardavan.brackets.service.impl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import org.gardavan.brackets.domain.BracketsSourceLogo;
import org.gardavan.brackets.repository.BracketsSourceLogoRepository;
import org.gardavan.brackets.service.LogoService;
import org.gardavan.brackets.utils.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import java.util.Base64;

@Service
public class LogoServiceImpl implements LogoService {

    @Autowired
    BracketsSourceLogoRepository repository;

    @Override
    public void save(String fileName, String filePath) throws IOException {
        InputStream in = null;
        byte[] data = null;
        in = new FileInputStream(filePath);
        data = new byte[in.available()];
        in.read(data);
        in.close();
        Base64.Encoder encoder = Base64.getEncoder();
        String logo = encoder.encodeToString(data);
        // The key comes from the file name, not from the path. A second file with the same base
        // name replaces the earlier logo.
        String type = FileUtils.getBaseName(fileName);
        Optional<BracketsSourceLogo> optional = repository.findById(type);
        if (optional.isPresent()) {
            BracketsSourceLogo bracketsSourceLogo = optional.get();
            bracketsSourceLogo.setLogo(logo);
            repository.saveAndFlush(bracketsSourceLogo);
        }
        else {
            BracketsSourceLogo bracketsSourceLogo = new BracketsSourceLogo();
            bracketsSourceLogo.setId(type);
            bracketsSourceLogo.setLogo(logo);
            repository.saveAndFlush(bracketsSourceLogo);
        }
    }

    @Override
    public String getLogo(String sourceType) {
        // An unknown source type yields an empty string rather than null.
        String logo = "";
        Optional<BracketsSourceLogo> optional = repository.findById(sourceType);
        if (optional.isPresent()) {
            BracketsSourceLogo bracketsSourceLogo = optional.get();
            logo = bracketsSourceLogo.getLogo();
        }
        return logo;
    }
}
