// Stand-in for the SFTP server that holds the VPN servers' .ovpn files: Apache MINA sshd serving one
// folder to one user. Arguments: port, folder served, host key file, user, password.
import java.nio.file.Paths;
import java.util.List;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

public class SftpServer {
    public static void main(String[] args) throws Exception {
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(Integer.parseInt(args[0]));
        server.setFileSystemFactory(new VirtualFileSystemFactory(Paths.get(args[1]).toAbsolutePath()));
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Paths.get(args[2])));
        server.setPasswordAuthenticator((user, password, session) -> user.equals(args[3]) && password.equals(args[4]));
        server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        server.start();
        Thread.currentThread().join();
    }
}
