package de.lanritro.integration.adapter.ssh;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.annotations.ConnectorIcon;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * A simple SSH Adapter implementation.
 */
@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(displayName = "SSH Connector",
        category = "Security",
        description = "Connects to SSH servers using the secure shell protocol",
        configurationBeanClass = SSHAdapter.MyConfiguration.class,
        version = "1.0.0")
@ConnectorIcon
public class SSHAdapter implements Adapter
{
    private final MyConfiguration config = new MyConfiguration();

    /**
     * Required for setting the output status
     */
    private Status status;

    /**
     * Size of the buffer that will be used for reading the data
     */
    private static final int BUFFERSIZE = 1024;

    /**
     * Amount of time in ms to wait while reading
     */
    private static final int SLEEPTIME = 500;


    @Override
    public void cleanup() throws AdapterException
    {
        
    }

    @Override
    public Object getConfigurationBean()
    {
        return config;
    }

    @Override
    public void init(final Status status, final long actionId) throws AdapterException
    {
        this.status = status;
    }

    @AdapterOperation(name = "Execute")
    public X4Document doExecute(final X4Document input)
    {
        Session session = null;
        ChannelExec channelExec = null;
        try
        {
            final String command = (input.getAsDocument().selectSingleNode("//Command")).getText();
            final StringBuilder commandOutput = new StringBuilder();
            int exitStatus = 0;
            session = createSession();
            channelExec = createChannelForExecution(command, session);
            final InputStream in = channelExec.getInputStream();
            channelExec.connect();
            final byte[] buffer = new byte[BUFFERSIZE];
            while(true)
            {
                if(in.available() > 0)
                {
                    final int bytesRead = in.read(buffer, 0, BUFFERSIZE);
                    if(bytesRead >= 0)
                    {
                        commandOutput.append(new String(buffer, 0, bytesRead));
                        continue;
                    }
                }
                if(channelExec.isClosed() && in.available() <= 0)
                {
                    exitStatus = channelExec.getExitStatus();
                    break;
                }
                Thread.sleep(SLEEPTIME);
            }
            return setStatusCreateOutputDocument(commandOutput, exitStatus);
        }
        catch(final Exception e)
        {
            LogHelper.generalError(e);
            status.setError();
            // return exception
            return X4DocumentFactory.createX4Document(e.toString(), StandardCharsets.UTF_8.name(), null);
        }
        finally
        {
            disconnectChannelAndSession(session, channelExec);
        }
    }

    /**
     * Creates a session using the configuration of the adapter. The host's key must be listed in the
     * known hosts file, or the session is refused.
     *
     * @return Initialized and connected session
     * @throws JSchException if the session cannot be created or connected
     */
    private Session createSession() throws JSchException
    {
        final Properties conf = new Properties();
        conf.put("StrictHostKeyChecking", "yes");
        final JSch jsch = new JSch();
        jsch.setKnownHosts(config.knownHosts);
        final Session session = jsch.getSession(config.user, config.host, config.port);
        session.setPassword(config.password);
        session.setConfig(conf);
        session.connect(config.timeout);
        return session;
    }

    /**
     * Creates a channel for execution on an already established session
     *
     * @param command Command to execute
     * @param session Session to use
     * @return Channel for execution
     * @throws JSchException if the channel cannot be opened
     */
    private ChannelExec createChannelForExecution(final String command, final Session session) throws JSchException
    {
        final ChannelExec channelExec = (ChannelExec)session.openChannel("exec");
        channelExec.setCommand(command);
        channelExec.setErrStream(System.err, true);
        return channelExec;
    }

    /**
     * Sets the status of the operation to the exit status of the command.
     * Creates a X4Document that contains the command output and the exit code for later evaluation.
     *
     * @param commandOutput Output to include in the returned document
     * @param exitStatus    Exit status to include in the return document
     * @return Document containing the command output and exit status
     */
    private X4Document setStatusCreateOutputDocument(final StringBuilder commandOutput, final int exitStatus)
    {
        status.setStatus(exitStatus);

        // return document
        final Document resultXml = DocumentFactory.getInstance().createDocument();
        final Element root = resultXml.addElement("Output");
        root.addElement("CommandOutput").setText(commandOutput.toString());
        root.addElement("ExitStatus").setText(String.valueOf(exitStatus));
        return X4DocumentFactory.createX4Document(resultXml, StandardCharsets.UTF_8.name(), "text/xml");
    }

    /**
     * Disconnects channel and session if they exist.
     *
     * @param session Session to disconnect, may be null
     * @param channelExec Channel to disconnect, may be null
     */
    private void disconnectChannelAndSession(final Session session, final ChannelExec channelExec)
    {
        if(channelExec != null)
        {
            channelExec.disconnect();
        }
        if(session != null)
        {
            session.disconnect();
        }
    }

    /**
     * Configuration for the adapter
     */
    public static class MyConfiguration
    {
        @AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "host", description = "Host", optional = true)
        String host;

        @AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "user", description = "User", optional = true)
        String user;

        @AdapterParameter(dataType = AdapterParameterDataType.PASSWORD, displayName = "password", description = "Password", optional = true)
        String password;

        @AdapterParameter(dataType = AdapterParameterDataType.INTEGER, displayName = "port", description = "Port", optional = true, defaultValue = "22")
        Integer port;

        @AdapterParameter(dataType = AdapterParameterDataType.INTEGER, displayName = "timeout", description = "Timeout for wait in msec.", optional = true, defaultValue = "30000")
        Integer timeout;

        @AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "knownHosts", description = "Known hosts file with the host's key", optional = true, defaultValue = "~/.ssh/known_hosts")
        String knownHosts;

        public String getKnownHosts()
        {
            return knownHosts;
        }

        public void setKnownHosts(final String knownHosts)
        {
            this.knownHosts = knownHosts;
        }
        
        public Integer getPort()
        {
            return port;
        }

        public void setPort(final Integer port)
        {
            this.port = port;
        }

        public Integer getTimeout()
        {
            return timeout;
        }

        public void setTimeout(final Integer timeout)
        {
            this.timeout = timeout;
        }

        public String getHost()
        {
            return host;
        }

        public void setHost(final String host)
        {
            this.host = host;
        }

        public String getUser()
        {
            return user;
        }

        public void setUser(final String user)
        {
            this.user = user;
        }

        public String getPassword()
        {
            return password;
        }

        public void setPassword(final String password)
        {
            this.password = password;
        }
        
    }
}
