/*
 * Stand-in for the hotel's FTP server that profile QR codes of the form ftp://<host> name: Apache
 * FtpServer on 127.0.0.1:21 (settings standins.ftp.address / .port), accounts from
 * ftp/users.properties (user=password), each read-only in ftp/home, where the app fetches
 * /teltabex/profile.json. Start from a test with start()/stop(), or run main().
 */
package standins.ftp;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Properties;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

import standins.cloud.StandInSettings;

public final class FtpStandIn {

    private static FtpServer server;

    private FtpStandIn() {
    }

    /** Starts the FTP server; does nothing if it runs already. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        InetSocketAddress address = StandInSettings.address("standins.ftp.address", "127.0.0.1", "standins.ftp.port", 21);
        String host = address.getAddress().getHostAddress();

        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        UserManager userManager = users.createUserManager();
        Properties accounts = new Properties();
        try (InputStream in = new FileInputStream(StandInSettings.dataFile("ftp/users.properties"))) {
            accounts.load(in);
        }
        try {
            for (String name : accounts.stringPropertyNames()) {
                BaseUser user = new BaseUser();
                user.setName(name);
                user.setPassword(accounts.getProperty(name));
                user.setHomeDirectory(StandInSettings.dataFile("ftp/home").getAbsolutePath());
                userManager.save(user);
            }
            ListenerFactory listener = new ListenerFactory();
            listener.setServerAddress(host);
            listener.setPort(address.getPort());
            DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
            data.setPassiveAddress(host);
            data.setPassiveExternalAddress(host);
            listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());

            FtpServerFactory factory = new FtpServerFactory();
            factory.setUserManager(userManager);
            factory.addListener("default", listener.createListener());
            FtpServer s = factory.createServer();
            s.start();
            server = s;
        } catch (FtpException e) {
            throw new IOException("FTP stand-in: " + e, e);
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("FTP stand-in started (home " + StandInSettings.dataFile("ftp/home").getAbsolutePath() + ")");
        Thread.currentThread().join();
    }
}
