package com.elrorio.inet.ftps;
import com.elrorio.inet.ftp.FtpErrorEvent;
import com.elrorio.inet.ftp.FtpErrorListener;
import com.elrorio.inet.ftp.FtpException;
import com.elrorio.inet.ftp.FtpListener;
import com.elrorio.inet.util.ConnectionParameters;
import com.elrorio.util.filter.PatternResolver;
import com.elrorio.util.FileUtil;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;
import java.util.logging.Logger;
import javax.net.ssl.SSLContext;

/**
 * This class provides methods to perform various secure file transfer
 * operations using the FTP protocol. This is a secure file transfer client
 * implementation that allows a programmer to include the ability to connect to
 * FTP servers over SSL.
 */
public class Ftps implements AutoCloseable
{
    private static final int BUFFER_SIZE = 8192;

    private static final PatternResolver DEFAULT_PROVIDER;

    private static final int DEFAULT_PROXY_PORT = 1080;

    private static final String charsetName;

    private String username = null;

    private String password = null;

    private String account = null;

    private Ftps.ConnectionStrategy connectionStrategy = Ftps.AUTH_TLS;

    private LinkedList listeners = new LinkedList();

    private String portAddress = null;

    private volatile boolean aborted = false;

    public static int abortFlag;

    private class FtpsUploadItem extends Thread
    {
        
        private Ftps ftps = null;

        private Ftps client = null;

        private String remotePath = null;

        private Vector files = null;

        private String remoteDir = null;

        private boolean connected = true;

        private File currentFile = null;

        private File localDir = null;

        private boolean checksumEnabled = false;

        private boolean cancelled = false;

        private boolean failed = false;

        private String errorMessage = null;

        private static final String strings[];

        static
        {
            String[] decoded = new String[2];
            String[] target = decoded;
            int index = 0;
            String encoded = "";
            int state = -1;
            while ( true )
            {
                int current = state;
                char[] chars = encoded.toCharArray();
                int length = chars.length;
                for ( int pos = 0; length > pos; pos++ )
                {
                    char ch = chars[pos];
                    int key;
                    switch ( pos % 5 )
                    {
                    case 0:
                        key = 18;
                        break;

                    case 1:
                        key = 6;
                        break;

                    case 2:
                        key = 27;
                        break;

                    case 3:
                        key = 108;
                        break;

                    default:
                        key = 115;
                        break;
                    }
                    chars[pos] = (char) ( ch ^ key );
                }
                String value = new String( chars ).intern();
                switch ( current )
                {
                case 0:
                    target[index] = value;
                    strings = decoded;
                    break;

                default:
                    target[index] = value;
                    target = decoded;
                    index = 1;
                    encoded = "";
                    state = 0;
                    continue;
                }
                break;
            }
        }

        private FtpsUploadItem( Ftps ftps, String remotePath, Vector files,
                String remoteDir, File localDir, boolean checksumEnabled)
        {
            this.ftps = ftps;
            this.remotePath = remotePath;
            this.files = files;
            this.remoteDir = remoteDir;
            this.localDir = localDir;
            this.checksumEnabled = checksumEnabled;

            // Setup client based upon existing configuration
            client = new Ftps( ftps.getHostname(), ftps.getUsername(),
                    ftps.getPassword() );

            client.setTimezone( ftps.getTimeZone() );
            client.setPreserveDownloadTimestamp(
                ftps.getPreserveDownloadTimestamp() );
            client.setPreserveUploadTimestamp(
                ftps.getPreserveUploadTimestamp() );
            client.setPassive( ftps.getPassive() );
            client.setPort( ftps.getPort() );
            client.setBlockTransferSize( ftps.getBlockTransferSize() );
            client.setCompression( ftps.getCompression() );
            client.setConnectionType( ftps.getConnectionType() );
            client.setDataPortRange( ftps.getDataPortStart(),
                ftps.getDataPortEnd() );
            client.setErrorOnSizeCommand( ftps.getErrorOnSizeCommand() );
            client.setFtpFileParser( ftps.getFtpFileParser() );
            client.setLocalDir( ftps.getLocalDir() );
            client.setLinger( ftps.getLinger() );
            client.setPortAddress( ftps.getPortAddress() );
            client.setProxyAuthentication( ftps.getProxyUsername(),
                ftps.getProxyPassword() );
            client.setProxyHost( ftps.getProxyHostname(),
                ftps.getProxyPort() );
            client.setProxyType( ftps.getProxyType() );
            client.setTimeout( ftps.getTimeout() );
            client.setListeners( ftps.getListeners() );
        }

        public boolean getConnected()
        {
            return connected;
        }

        public void interruptTransfer()
        {
            try
            {
                client.interrupt();
            }
            catch( Exception e )
            {}
        }

        public void cancelTransfer()
        {
            try
            {
                cancelled = true;
                client.interrupt();

            }
            catch( Exception e )
            {}
        }

        public boolean error()
        {
            return failed;
        }

        public String getErrorMessage()
        {
            return errorMessage;
        }

        @Override
        public void run()
        {
            try
            {
                client.connect();
                if ( client.getMode() == 1 )
                {
                    client.setAscii();
                }
                else if ( client.getMode() == 2 )
                {
                    client.setBinary();
                }
                else if ( client.getMode() == 0 )
                {
                    client.setAuto( true );
                }
                connected = true;

                for ( Enumeration e = files.elements();
                    e.hasMoreElements() && ( !cancelled ); )
                {
                    client.reset();
                    client.setDir( remoteDir );
                    currentFile = new File( ( String ) e.nextElement() );

                    String dir = FileUtil.relativePath( localDir, currentFile );
                    if ( dir != null && !dir.equals( "" ) )
                    {
                        // Create this directory on the remote server
                        client.makeDirs( dir );
                    }

                    if ( currentFile.isFile() )
                    {
                        try
                        {
                            client.upload( remotePath, currentFile );
                            boolean verifyChecksum = ( currentFile.length() > 0 );

                            // Verify upload checksum
                            if ( verifyChecksum
                                    && ( checksumEnabled == true
                                    && ftps.isFeatureSupported( strings[1] ) ) )
                            {
                                String remoteFileName = client.getDir();

                                if ( !remoteFileName.endsWith( "" ) )
                                {
                                    if ( !remoteFileName.endsWith( "" ) )
                                    {
                                        remoteFileName += "";
                                    }
                                }

                                // Append file name
                                remoteFileName += currentFile.getName();

                                if ( !client.checksum( currentFile,
                                    remoteFileName ) )
                                {
                                    // Checksum failed for the file
                                    throw new FtpException( strings[0] );
                                }
                            }
                        }
                        catch ( FtpException error )
                        {
                            if ( client.interrupted() )
                            {
                                continue;
                            }
                            failed = true;
                            errorMessage = error.getMessage();

                            // Notify listeners
                            for ( Iterator iterator =
                                Ftps.this.listeners.iterator(); iterator.hasNext(); )
                            {
                                FtpListener object =
                                    ( FtpListener ) iterator.next();
                                if ( object instanceof FtpErrorListener )
                                {
                                    ( ( FtpErrorListener ) object ).error(
                                        new FtpErrorEvent( this,
                                        currentFile.getName(), client.getDir(),
                                        currentFile.getPath(),
                                        0 ) );
                                }

                            }

                            error.printStackTrace();
                        }

                    }
                    
                }

            }
            catch ( Exception error1 )
            {
                return;
            }
            finally
            {
                client.disconnect();
                connected = false;

            }
        }
    }

    private class FtpsDownloadItem extends Thread
    {
        private Ftps ftps = null;

        private Ftps client = null;

        private Vector files = null;

        private boolean verifyChecksum = false;

        private String remoteDir = null;

        private File localDir = null;

        private boolean connected = true;

        private boolean cancelled = false;

        private boolean failed = false;

        private String errorMessage = null;

        private static final String strings[];

        static
        {
            String[] decoded = new String[2];
            String[] target = decoded;
            int index = 0;
            String encoded = "";
            int state = -1;
            while ( true )
            {
                int current = state;
                char[] chars = encoded.toCharArray();
                int length = chars.length;
                for ( int pos = 0; length > pos; pos++ )
                {
                    char ch = chars[pos];
                    int key;
                    switch ( pos % 5 )
                    {
                    case 0:
                        key = 100;
                        break;

                    case 1:
                        key = 43;
                        break;

                    case 2:
                        key = 27;
                        break;

                    case 3:
                        key = 47;
                        break;

                    default:
                        key = 53;
                        break;
                    }
                    chars[pos] = (char) ( ch ^ key );
                }
                String value = new String( chars ).intern();
                switch ( current )
                {
                case 0:
                    target[index] = value;
                    strings = decoded;
                    break;

                default:
                    target[index] = value;
                    target = decoded;
                    index = 1;
                    encoded = "";
                    state = 0;
                    continue;
                }
                break;
            }
        }

        private FtpsDownloadItem( Ftps ftps, Vector files,
                boolean verifyChecksum, String remoteDir, File localDir)
        {
            this.ftps = ftps;
            this.files = files;
            this.verifyChecksum = verifyChecksum;
            this.remoteDir = remoteDir;
            this.localDir = localDir;

            // Setup client based upon existing configuration
            client = new Ftps( ftps.getHostname(), ftps.getUsername(),
                    ftps.getPassword() );
            client.setPreserveDownloadTimestamp(
                ftps.getPreserveDownloadTimestamp() );
            client.setPreserveUploadTimestamp(
                ftps.getPreserveUploadTimestamp() );
            client.setTimezone( ftps.getTimeZone() );
            client.setConnectionType( ftps.getConnectionType() );
            client.setPassive( ftps.getPassive() );
            client.setPort( ftps.getPort() );
            client.setBlockTransferSize( ftps.getBlockTransferSize() );
            client.setCompression( ftps.getCompression() );
            client.setDataPortRange( ftps.getDataPortStart(),
                ftps.getDataPortEnd() );
            client.setErrorOnSizeCommand( ftps.getErrorOnSizeCommand() );
            client.setFtpFileParser( ftps.getFtpFileParser() );
            client.setLocalDir( ftps.getLocalDir() );
            client.setLinger( ftps.getLinger() );
            client.setPortAddress( ftps.getPortAddress() );
            client.setProxyAuthentication( ftps.getProxyUsername(),
                ftps.getProxyPassword() );
            client.setProxyHost( ftps.getProxyHostname(),
                ftps.getProxyPort() );
            client.setProxyType( ftps.getProxyType() );
            client.setTimeout( ftps.getTimeout() );
            client.setListeners( ftps.getListeners() );
        }

        public boolean getConnected()
        {
            return connected;
        }

        public void interruptTransfer()
        {
            try
            {
                client.interrupt();
            }
            catch( Exception e )
            {}
        }

        public void cancelTransfer()
        {
            try
            {
                cancelled = true;
                client.interrupt();

            }
            catch( Exception e )
            {}
        }

        public boolean error()
        {
            return failed;
        }

        public String getErrorMessage()
        {
            return errorMessage;
        }

        @Override
        public void run()
        {
            try
            {
                client.connect();
                if ( client.getMode() == 1 )
                {
                    client.setAscii();
                }
                else if ( client.getMode() == 2 )
                {
                    client.setBinary();
                }
                else if ( client.getMode() == 0 )
                {
                    client.setAuto( true );
                }

                connected = true;

                
                for ( Enumeration e = files.elements();
                    e.hasMoreElements() && ( !cancelled ); )
                {
                    client.reset();
                    client.setDir( remoteDir );

                    // Set the initial local download target
                    client.setLocalDir( localDir );

                    File remoteFile = new File( ( String ) e.nextElement() );

                    String remoteDirectory = FileUtil.relativePath(
                        new File( remoteDir ), remoteFile );

                    if ( remoteDirectory != null
                            && !remoteDirectory.equals( "" ) )
                    {
                        // Change into the appropriate directory
                        client.setDir( remoteDirectory );

                        // Set local download path to sub-folder
                        client.setLocalDir( client.makeLocalDir(
                            remoteDirectory ) );
                    }
                    try
                    {
                        client.download( remoteFile.getName() );
                    }
                    catch ( FtpException error )
                    {
                        if ( client.interrupted() )
                        {
                            continue;
                        }

                        failed = true;
                        errorMessage = error.getMessage();

                        // Notify listeners
                        for ( Iterator iterator =
                            Ftps.this.listeners.iterator(); iterator.hasNext(); )
                        {
                            FtpListener object = ( FtpListener ) iterator.next();
                            if ( object instanceof FtpErrorListener )
                            {
                                ( ( FtpErrorListener ) object ).error(
                                    new FtpErrorEvent( this,
                                    remoteFile.getName(),
                                    remoteDir + "" + remoteDirectory,
                                    localDir + File.separator + remoteDirectory
                                    + File.separator + remoteFile.getName(),
                                    1 ) );
                            }

                        }

                        // Failed transfer, just log the error and move on
                        error.printStackTrace();
                        continue;

                    }

                    try
                    {
                        // Determine the local file length on disk
                        boolean verifyChecksum = false;
                        File localFile = new File( client.getLocalDir() + ""
                                + remoteFile.getName() );
                        verifyChecksum = ( localFile.length() > 0 );

                        // Verify download checksum
                        if ( verifyChecksum
                                && this.verifyChecksum == true
                                && ftps.isFeatureSupported( strings[1] ) )
                        {
                            String remoteFileName = client.getDir();

                            if ( !remoteFileName.endsWith( "" ) )
                            {
                                if ( !remoteFileName.endsWith( "" ) )
                                {
                                    remoteFileName += "";
                                }
                            }

                            // Append file name
                            remoteFileName += remoteFile.getName();

                            if ( !client.checksum( localFile, remoteFileName ) )
                            {
                                // Checksum failed for the file
                                throw new FtpException( strings[0] );
                            }
                        }

                    }
                    catch ( FtpException error1 )
                    {
                        if ( client.interrupted() )
                        {
                            continue;
                        }

                        failed = true;
                        errorMessage = error1.getMessage();

                        // Notify listeners
                        for ( Iterator iterator =
                            Ftps.this.listeners.iterator(); iterator.hasNext(); )
                        {
                            FtpListener object =
                                ( FtpListener ) iterator.next();
                            if ( object instanceof FtpErrorListener )
                            {
                                ( ( FtpErrorListener ) object ).error(
                                    new FtpErrorEvent( this,
                                    remoteFile.getName(),
                                    remoteDir + "" + remoteDirectory,
                                    localDir + File.separator + remoteDirectory
                                    + File.separator + remoteFile.getName(),
                                    1 ) );
                            }

                        }

                        // Failed transfer, just log the error and move on
                        error1.printStackTrace();

                    }

                }

            }
            catch ( Exception error1 )
            {
                return;
            }
            finally
            {
                client.disconnect();
                connected = false;

            }
        }
    }

    public interface ConnectionStrategy
    {
        FtpsClient createClient( Ftps ftps, ConnectionParameters params, SSLContext sslContext, String[] protocols, Logger logger )
                throws FtpException;

        void authenticate( FtpsClient client, String username, String password, String accountName ) throws FtpException;
    }

    private static class DefaultStrategy implements Ftps.ConnectionStrategy
    {

        @Override
        public FtpsClient createClient( Ftps ftps, ConnectionParameters params, SSLContext sslContext, String[] protocols, Logger logger ) throws FtpException
        {
            FtpsClient client;
            client = FtpsClient.openPlain( ftps, params, sslContext, protocols, logger );
            return client;
        }

        @Override
        public void authenticate( FtpsClient client, String username, String password, String accountName ) throws FtpException
        {
            if ( client.userName( username ).getCode() > 300 )
            {
                client.password( password );
            }

            if ( accountName != null )
            {
                client.account( accountName );
            }
        }
    }

    private static class AuthSslStrategy extends Ftps.DefaultStrategy
    {

        private AuthSslStrategy()
        {
        }

        @Override
        public void authenticate( FtpsClient client, String username, String password, String accountName ) throws FtpException
        {
            client.authorize( strings[1] );
            boolean authorized = true;
            if ( client.getFtpsCertificateVerifier() != null )
            {
                authorized = client.getFtpsCertificateVerifier().authorized();
            }
            if ( !authorized )
            {
                throw new FtpException( strings[0] );
            }
            super.authenticate( client, username, password, accountName );
            client.bufferSize();
            try
            {
                client.protectionLevel( 'P' );
            }
            catch ( FtpException ex )
            {
                client.protectionLevel( 'C' );
            }
        }

        private static final String strings[];

        static 
        {
            String[] decoded = new String[2];
            String[] target = decoded;
            int index = 0;
            String encoded = "";
            int state = -1;
            while ( true )
            {
                int current = state;
                char[] chars = encoded.toCharArray();
                int length = chars.length;
                for ( int pos = 0; length > pos; pos++ )
                {
                    char ch = chars[pos];
                    char key;
                    switch ( pos % 5 )
                    {
                    case 0:
                        key = '`';
                        break;

                    case 1:
                        key = 'E';
                        break;

                    case 2:
                        key = 'z';
                        break;

                    case 3:
                        key = '6';
                        break;

                    default:
                        key = 'I';
                        break;
                    }
                    chars[pos] = (char) ( ch ^ key );
                }
                String value = new String( chars ).intern();
                switch ( current )
                {
                case 0:
                    target[index] = value;
                    strings = decoded;
                    break;

                default:
                    target[index] = value;
                    target = decoded;
                    index = 1;
                    encoded = "";
                    state = 0;
                    continue;
                }
                break;
            }
        }
    }

    private abstract class TransferMode
    {
        private final int code;

        private TransferMode( int code )
        {
            this.code = code;
        }

        public int getCode()
        {
            return code;
        }

        public abstract long transmit( InputStream inputstream, OutputStream outputstream, String s, int i, long l, long l1 )
                throws FtpException;
    }



}
