// Stand-in for the maker's sengee file service client: hands out a logged-in FTP client for a node, every node served by the FTP server at sengeeUrl.
package org.gardavan.sengee.fs;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class NodzFileSystemClient {

    protected final String sengeeUrl;
    protected final String node;
    protected final String user;

    /**
     * @param sengeeUrl ftp://[user[:password]@]host[:port] of the service
     * @param node the node whose files are asked for
     * @param user the user to log in as when the url names none
     */
    public NodzFileSystemClient(String sengeeUrl, String node, String user) {
        this.sengeeUrl = sengeeUrl;
        this.node = node;
        this.user = user;
    }

    public FTPClient getFtpClient() {
        URI uri = URI.create(sengeeUrl);
        String[] account = uri.getUserInfo() == null ? new String[] {user, ""} : uri.getUserInfo().split(":", 2);
        FTPClient ftpClient = new FTPClient();
        try {
            ftpClient.connect(uri.getHost(), uri.getPort() == -1 ? 21 : uri.getPort());
            if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())
                    || !ftpClient.login(account[0], account.length > 1 ? account[1] : "")) {
                String reply = ftpClient.getReplyString();
                ftpClient.disconnect();
                throw new IOException(String.format("Node '%s' refused %s: %s", node, account[0], reply));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return ftpClient;
    }
}
