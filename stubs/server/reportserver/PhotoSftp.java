// Stand-in for the report server's SFTP photo drop (ftp.host/ftp.user/ftp.pass in edr.properties), on Apache MINA SSHD.
package reportserver;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.keyprovider.FileKeyPairProvider;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.sftp.server.SftpFileSystemAccessor;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.sshd.sftp.server.SftpSubsystemProxy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * An SFTP-only server with one password account, chrooted to a folder that holds /mobileimages
 * (the app creates only /mobileimages/<siteId>/ and its date folder below it). As on an OpenSSH
 * server, the account logs in to its home folder, /home/<user>, not to the root. The host key is
 * the fixed one in hostKey, which the app's ftp.knownhosts setting pins.
 */
final class PhotoSftp {

    private PhotoSftp() {
    }

    static SshServer start(String host, int port, String user, String password, Path root, Path hostKey)
            throws IOException {
        Files.createDirectories(root.resolve("mobileimages"));
        Files.createDirectories(root.resolve("home").resolve(user));
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost(host);
        sshd.setPort(port);
        sshd.setKeyPairProvider(new FileKeyPairProvider(hostKey));
        sshd.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(root.toAbsolutePath()));
        sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory.Builder()
                .withFileSystemAccessor(new TrailingSlashAccessor("home/" + user)).build()));
        sshd.start();
        return sshd;
    }

    /**
     * MINA refuses mkdir of a path ending in "/", which OpenSSH accepts and the app sends
     * ("/mobileimages/42/"): trailing slashes are dropped before a path is resolved. A relative
     * path (the client's "." at login) resolves from the home folder.
     */
    private static final class TrailingSlashAccessor implements SftpFileSystemAccessor {
        private final String home;

        TrailingSlashAccessor(String home) {
            this.home = home;
        }

        @Override
        public Path resolveLocalFilePath(SftpSubsystemProxy subsystem, Path rootDir, String remotePath)
                throws IOException {
            String path = remotePath;
            while (path.length() > 1 && path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            return SftpFileSystemAccessor.super.resolveLocalFilePath(subsystem,
                    path.startsWith("/") ? rootDir : rootDir.resolve(home), path);
        }
    }
}
