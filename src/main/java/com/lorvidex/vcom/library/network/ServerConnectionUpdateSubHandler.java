/*
 * Runs the client side of an application update as a sub-handler of ServerConnectionHandler,
 * driven by that handler's client state. In processState, each READY_TO_SEND state queues one
 * request and moves to the matching WAITING state. processMessage then parses the reply, stores
 * its fields in the member variables and sets the next state. The sequence is a compatibility
 * check, then application info, then a wait for the user's choice, then, for each component, an
 * info request followed by numbered data blocks written to a temporary download directory. After
 * the last component it fires a LAUNCH_UPDATE_INSTALLER event. Other callers read progress through
 * the public getters and can block in waitForUpdateAvailability until the first phase ends.
 */
package com.lorvidex.vcom.library.network;

import com.lorvidex.vcom.library.common.Debug;
import com.lorvidex.vcom.library.common.Version;
import com.lorvidex.vcom.library.messaging.structures.messages.NetworkMessageID;
import com.lorvidex.vcom.library.messaging.structures.requests.ApplicationCompatibilityRequest;
import com.lorvidex.vcom.library.messaging.structures.requests.ApplicationComponentDataRequest;
import com.lorvidex.vcom.library.messaging.structures.requests.ApplicationComponentInfoRequest;
import com.lorvidex.vcom.library.messaging.structures.requests.ApplicationInfoRequest;
import com.lorvidex.vcom.library.messaging.structures.requests.ApplicationInfoResponse;
import com.lorvidex.vcom.library.messaging.structures.responses.ApplicationCompatibilityResponse;
import com.lorvidex.vcom.library.messaging.structures.responses.ApplicationComponentDataResponse;
import com.lorvidex.vcom.library.messaging.structures.responses.ApplicationComponentInfoResponse;
import com.lorvidex.vcom.library.messaging.structures.responses.ApplicationId;
import com.lorvidex.vcom.library.network.event.NetworkEventType;
import com.lorvidex.vcom.library.types.LorlelioDefines;
import com.lorvidex.vcom.library.types.LorlelioMessages;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ServerConnectionUpdateSubHandler implements IConnection {

    /**
     * Payload of the LAUNCH_UPDATE_INSTALLER event: the download directory, the command-line
     * arguments given to the constructor, and the execute status of the component chosen as
     * installer.
     */
    public class UpdateInstallerArgs {
        public String downloadDirectory;
        public String[] cmdLineArgs;
        public LorlelioMessages.ExecuteStatus executeStatus;

        public UpdateInstallerArgs(String downloadDirectory, String[] cmdLineArgs, LorlelioMessages.ExecuteStatus executeStatus) {
            this.downloadDirectory = downloadDirectory;
            this.cmdLineArgs = cmdLineArgs;
            this.executeStatus = executeStatus;
        }
    }

    /**
     * Snapshot of the component now downloading, filled in by getActiveApplicationComponentInfo
     * from the name and size of the last component info response.
     */
    public class ApplicationComponentInfo {
        public String componentName;
        public long fileSize;
    }

    ServerConnectionUpdateSubHandler(ServerConnectionHandler serverConnectionHandler, Version version, String[] cmdLineArgs) {
        this.m_serverConnectionHandler = serverConnectionHandler;
        this.version = version;
        this.cmdLineArgs = cmdLineArgs;
        m_bUpdateSequenceComplete = false;
        m_bUpdateSuccessful = false;
    }

    @Override
    public void attach() {
        // Resets the per-attach flags so that a re-attached handler starts the sequence as if new;
        // waitForUpdateAvailability blocks again until a fresh compatibility or info response
        // arrives.
        m_bUpdateSequenceComplete = false;
        m_bUpdateSuccessful = false;
        m_bCancelUpdatePending = false;
        m_bApplicationInfoResponseReceivedOrNotRequired = false;
        m_bUpdateAvailable = false;
    }

    private static final int MAX_PATH = 260;

    @Override
    public void processStateless() {
    }

    @Override
    public void processMessage(NetworkMessageID networkMessageID, short messageDetail, byte[] messageData) {

        switch (networkMessageID) {
            case APPLICATION_ID: {
                ApplicationId applicationId = new ApplicationId(messageData);
                Debug.outputDebugMessage(String.format("{-}: Received APPLICATION_ID (Identifier: %d, Version: %d)", applicationId.getApplicationIdentifer(), applicationId.getApplicationVersion()));
                break;
            }
            case APPLICATION_COMPATIBILITY_RESPONSE: {
                ApplicationCompatibilityResponse applicationCompatibilityResponse = null;
                // The compatibility payload must be exactly 12 bytes. Otherwise the version is
                // marked incompatible and m_bUpdateAvailable keeps its prior value (false after
                // attach), so the login branch below is normally taken.
                if (messageData.length != 12) {
                    m_bCompatibleVersion = false;
                    Debug.outputDebugMessage("APPLICATION_COMPATIBILITY_RESPONSE message data length was not the same: messageData.length = " + messageData.length + ", ApplicationCompatibilityResponse.LENGTH = 12");
                } else {
                    applicationCompatibilityResponse = new ApplicationCompatibilityResponse(messageData);
                    Debug.outputDebugMessage(String.format("{-}: Received APPLICATION_COMPATIBILITY_RESPONSE (Compatible: %s, Update Available: %s)",
                            applicationCompatibilityResponse.isCompatibleVersion(), applicationCompatibilityResponse.isUpdateAvailable()));

                    m_bCompatibleVersion = applicationCompatibilityResponse.isCompatibleVersion();
                    m_bUpdateAvailable = applicationCompatibilityResponse.isUpdateAvailable();
                    m_bCompatibilityResponseReceived = true;
                }

                // No update means the update phase is over, so the flag is set to release
                // waitForUpdateAvailability. With an update, that flag stays false until the info
                // response arrives.
                if (m_bUpdateAvailable == true) {
                    m_serverConnectionHandler.setClientState(Client.ClientState.UPDATE_STATE_READY_TO_SEND_APPLICATION_INFO_REQUEST);
                } else {
                    m_serverConnectionHandler.setClientState(Client.ClientState.LOGIN_STATE_READY_TO_SEND_LOGIN_REQUEST);
                    Debug.outputDebugMessage("Changed client state to LOGIN_STATE_READY_TO_SEND_LOGIN_REQUEST...");

                    m_bApplicationInfoResponseReceivedOrNotRequired = true;
                }

                break;
            }
            case APPLICATION_INFO_RESPONSE: {
                ApplicationInfoResponse applicationInfoResponse = new ApplicationInfoResponse(messageData);
                Debug.outputDebugMessage(String.format("{-}: Received APPLICATION_INFO_RESPONSE (Version: 0x%08x, # of Components: %d)", applicationInfoResponse.applicationVersion, applicationInfoResponse.numComponents));

                m_bPrompt = applicationInfoResponse.prompt;
                m_dwApplicationVersion = applicationInfoResponse.applicationVersion;
                m_wNumComponents = applicationInfoResponse.numComponents;
                m_dwApplicationSize = applicationInfoResponse.applicationSize;
                // Size of the whole application in data blocks, rounded up by adding one. For
                // example, a size of 2500 with a block size of 1000 gives 1 + 2 = 3.
                m_dwApplicationBlocksExpected = 1 + (m_dwApplicationSize / LorlelioDefines.COMPONENT_DATA_RESPONSE_SIZE);
                m_dwApplicationBlocksReceived = 0;
                m_bApplicationInfoResponseReceivedOrNotRequired = true;

                // Deadline, two seconds from now, after which processState re-sends the info
                // request if the user has not yet answered through proceedWithUpdate.
                m_dwKeepAliveMessageTime = System.currentTimeMillis() + 2000;
                m_serverConnectionHandler.setClientState(Client.ClientState.UPDATE_STATE_WAITING_TO_RECEIVE_USER_CONFIRMATION);

                break;
            }
            case APPLICATION_COMPONENT_INFO_RESPONSE: {
                ApplicationComponentInfoResponse applicationComponentInfoResponse = new ApplicationComponentInfoResponse(messageData);
                Debug.outputDebugMessage(String.format("{-}: Received APPLICATION_COMPONENT_INFO_RESPONSE (Component: %d, File Name: %s, File Size: %d)", m_wActiveComponent, applicationComponentInfoResponse.getFileName(), applicationComponentInfoResponse.getFileSize()));

                // Joins the download directory and the server-supplied file name with '/'. The
                // directory is set when component 0 is requested in processState.
                m_szComponentFilePath = String.format("%s/%s", m_szDownloadDirectory, applicationComponentInfoResponse.getFileName());
                // Rejects names that resolve outside the download directory or to the directory
                // itself, such as "../x". This ends the sequence as failed and asks the connection
                // to terminate.
                if (!isWithinDirectory(m_szDownloadDirectory, m_szComponentFilePath)) {
                    Debug.outputDebugMessage("ERROR: Component file path is outside the download directory: " + m_szComponentFilePath);
                    m_bUpdateSequenceComplete = true;
                    m_bUpdateSuccessful = false;
                    setTerminationPending();
                    break;
                }
                // Any component whose execute status is not NO_EXECUTE becomes the installer. If
                // several qualify, the last one received wins, and its status is passed on by
                // launchUpdateInstaller.
                if (!LorlelioMessages.ExecuteStatus.get(applicationComponentInfoResponse.getExecuteStatus()).equals(LorlelioMessages.ExecuteStatus.NO_EXECUTE)) {
                    m_szIntallerFilePath = m_szComponentFilePath;
                    m_szIntallerFilePathQuoted = String.format("\"%s\"", m_szIntallerFilePath);
                    m_ucExecuteStatus = LorlelioMessages.ExecuteStatus.get(applicationComponentInfoResponse.getExecuteStatus());
                }

                m_dwFileSizeExpected = applicationComponentInfoResponse.getFileSize();
                // Restarts the block index and byte count for the new component, so that the data
                // request sent next asks for block 0.
                m_wBlockExpected = 0;
                m_dwFileSizeReceived = 0;
                m_szActiveComponentFileName = applicationComponentInfoResponse.getFileName();
                m_dwActiveComponentFileSize = applicationComponentInfoResponse.getFileSize();
                m_serverConnectionHandler.setClientState(Client.ClientState.UPDATE_STATE_READY_TO_SEND_COMPONENT_DATA_REQUEST);
                break;
            }
            case APPLICATION_COMPONENT_DATA_RESPONSE: {
                ApplicationComponentDataResponse applicationComponentDataResponse = new ApplicationComponentDataResponse(messageData);
                Debug.outputDebugMessage(String.format("{-}: Received APPLICATION_COMPONENT_DATA_RESPONSE (Block: %d, Block Size: %d)", applicationComponentDataResponse.getwBlock(), applicationComponentDataResponse.getwBlockSize()));

                // Only the expected block is written, so blocks are stored strictly in order.
                if (applicationComponentDataResponse.getwBlock() == m_wBlockExpected) {
                    // Block 0 creates or truncates the component file. If it cannot be opened, the
                    // update fails and termination is requested.
                    if (m_wBlockExpected == 0) {
                        try {
                            openComponentFile(m_szComponentFilePath);

                        } catch (FileNotFoundException e) {
                            m_bUpdateSequenceComplete = true;
                            m_bUpdateSuccessful = false;
                            setTerminationPending();
                            break;
                        }
                    } else if (m_bCancelUpdatePending) {
                        m_bCancelUpdatePending = false;
                        closeComponentFile();
                        m_serverConnectionHandler.setClientState(Client.ClientState.UPDATE_STATE_CANCEL_UPDATE);
                        break;
                    }

                    if (!saveComponentData(applicationComponentDataResponse.getUcBlockData(), applicationComponentDataResponse.getwBlockSize())) {
                        closeComponentFile();
                        m_bUpdateSequenceComplete = true;
                        m_bUpdateSuccessful = false;
                        setTerminationPending();
                        break;
                    }
                    // Progress is the sum of the reported block sizes. Using >= lets a final block
                    // that overshoots still finish the file, e.g. expected 2500 with blocks of
                    // 1000, 1000 and 500 finishes on the third.
                    m_dwFileSizeReceived += applicationComponentDataResponse.getwBlockSize();

                    if (m_dwFileSizeReceived >= m_dwFileSizeExpected) {
                        closeComponentFile();
                        // The pre-increment moves to the next component. With two components,
                        // finishing component 0 gives 1 < 2 and asks for component 1, while
                        // finishing component 1 gives 2 < 2 false and launches the installer.
                        if (++m_wActiveComponent < m_wNumComponents) {
                            m_serverConnectionHandler.setClientState(Client.ClientState.UPDATE_STATE_READY_TO_SEND_COMPONENT_INFO_REQUEST);
                        } else {
                            launchUpdateInstaller();
                            m_bUpdateSequenceComplete = true;
                            m_bUpdateSuccessful = true;
                            setTerminationPending();
                        }
                    } else {
                        m_wBlockExpected++;
                        m_dwApplicationBlocksReceived++;
                        m_serverConnectionHandler.setClientState(Client.ClientState.UPDATE_STATE_READY_TO_SEND_COMPONENT_DATA_REQUEST);
                    }
                } else {
                    // An out-of-order block changes no counters; the same m_wBlockExpected is
                    // simply requested again.
                    Debug.outputDebugMessage(String.format("[%s] ERROR: Not the Block expected ... re-requesting last block", m_serverConnectionHandler.getConnectionId()));
                    m_serverConnectionHandler.setClientState(Client.ClientState.UPDATE_STATE_READY_TO_SEND_COMPONENT_DATA_REQUEST);
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void processState() {
        // Called repeatedly; only the states listed here are handled, and all others are left for
        // other handlers.
        switch (m_serverConnectionHandler.getClientState()) {
            case UPDATE_STATE_READY_TO_SEND_APPLICATION_ID:
                queueApplicationCompatibilityRequest();
                m_serverConnectionHandler.setClientState(Client.ClientState.UPDATE_STATE_WAITING_TO_RECEIVE_APPLICATION_COMPATIBILITY_RESPONSE);
                Debug.outputDebugMessage("Waiting to receive application compatibility response...");
                break;
            case UPDATE_STATE_READY_TO_SEND_APPLICATION_INFO_REQUEST:
                queueApplicationInfoRequest(version.getApplicationID().getValue());
                m_serverConnectionHandler.setClientState(Client.ClientState.UPDATE_STATE_WAITING_TO_RECEIVE_APPLICATION_INFO_RESPONSE);
                break;
            case UPDATE_STATE_WAITING_TO_RECEIVE_USER_CONFIRMATION:
                // While the user has not answered, the info request is repeated. Each response
                // resets the two-second deadline, so it goes out about every two seconds.
                if (m_dwKeepAliveMessageTime < System.currentTimeMillis()) {
                    m_serverConnectionHandler.setClientState(Client.ClientState.UPDATE_STATE_READY_TO_SEND_APPLICATION_INFO_REQUEST);
                }
                break;
            case UPDATE_STATE_READY_TO_SEND_COMPONENT_INFO_REQUEST:
                // The download directory is prepared once, when the first component is requested.
                if (m_wActiveComponent == 0) {
                    // The version is written as eight hex digits, so version 0x01020304 gives
                    // "<tmpdir>/vcom/download/VCP_Update_0x01020304".
                    m_szDownloadDirectory = String.format("%s/vcom/download/%s_Update_0x%08x", System.getProperty("java.io.tmpdir"), "VCP", m_dwApplicationVersion);
                    File file = new File(m_szDownloadDirectory);
                    // File.deleteOnExit removes a directory at JVM exit only if it is empty by
                    // then.
                    file.deleteOnExit();
                    file.mkdirs();
                    // The result of mkdirs is ignored. Checking exists() accepts both a newly
                    // created directory and one that was already there.
                    if (!file.exists()) {
                        Debug.outputDebugMessage("ERROR: Unable to create temporary download directory: " + m_szDownloadDirectory);
                        m_bUpdateSequenceComplete = true;
                        m_bUpdateSuccessful = false;
                        // If the directory cannot be made, the update is abandoned and the client
                        // goes on to log in rather than terminate.
                        m_serverConnectionHandler.setClientState(Client.ClientState.LOGIN_STATE_READY_TO_SEND_LOGIN_REQUEST);
                        break;
                    }
                }
                queueApplicationComponentInfoRequest(version.getApplicationID().getValue(), m_wActiveComponent);
                m_serverConnectionHandler.setClientState(Client.ClientState.UPDATE_STATE_WAITING_TO_RECEIVE_COMPONENT_INFO_RESPONSE);
                break;
            case UPDATE_STATE_READY_TO_SEND_COMPONENT_DATA_REQUEST:
                queueApplicationComponentDataRequest(version.getApplicationID().getValue(), m_wActiveComponent, m_wBlockExpected);
                m_serverConnectionHandler.setClientState(Client.ClientState.UPDATE_STATE_WAITING_TO_RECEIVE_COMPONENT_DATA_RESPONSE);
                break;
            case UPDATE_STATE_CANCEL_UPDATE:
                // After a cancel, a compatible client goes on to log in; otherwise the connection
                // is set to terminate.
                if (m_bCompatibleVersion) {
                    m_serverConnectionHandler.setClientState(Client.ClientState.LOGIN_STATE_READY_TO_SEND_LOGIN_REQUEST);
                } else {
                    setTerminationPending();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void detach() {
    }

    private void setTerminationPending() {
        m_serverConnectionHandler.setTerminationPending();
    }


    /* Message Queue Methods */
    private void queueApplicationCompatibilityRequest() {
        // Sends the running application's identifier and version, which the server answers with
        // APPLICATION_COMPATIBILITY_RESPONSE.
        ApplicationCompatibilityRequest applicationCompatibilityRequest = new ApplicationCompatibilityRequest();
        applicationCompatibilityRequest.applicationIdentifer = this.version.getApplicationID().getValue();
        applicationCompatibilityRequest.applicationVersion = version.getVersion();

        byte[] messageData = applicationCompatibilityRequest.toByteArray();
        m_serverConnectionHandler.getMessageQueue().queueMessageCopy(NetworkMessageID.APPLICATION_COMPATIBILITY_REQUEST, (short) 0, messageData);
        // Clears both flags so that waitForUpdateAvailability waits for the reply to this request
        // and not an earlier one.
        m_bCompatibilityResponseReceived = false;
        m_bApplicationInfoResponseReceivedOrNotRequired = false;
    }

    private void queueApplicationInfoRequest(int applicationIdentifer) {
        ApplicationInfoRequest applicationInfoRequest = new ApplicationInfoRequest();
        applicationInfoRequest.applicationIdentifer = applicationIdentifer;
        byte[] messageData = applicationInfoRequest.toByteArray();
        m_serverConnectionHandler.getMessageQueue().queueMessageCopy(NetworkMessageID.APPLICATION_INFO_REQUEST, (short) 0, messageData);
    }

    private void queueApplicationComponentInfoRequest(int applicationIdentifer, short component) {
        ApplicationComponentInfoRequest applicationComponentInfoRequest = new ApplicationComponentInfoRequest();
        applicationComponentInfoRequest.applicationIdentifer = applicationIdentifer;
        applicationComponentInfoRequest.component = component;
        byte[] messageData = applicationComponentInfoRequest.toByteArray();
        m_serverConnectionHandler.getMessageQueue().queueMessageCopy(NetworkMessageID.APPLICATION_COMPONENT_INFO_REQUEST, (short) 0, messageData);
    }

    private void queueApplicationComponentDataRequest(int applicationIdentifer, short component, short block) {
        ApplicationComponentDataRequest applicationComponentDataRequest = new ApplicationComponentDataRequest();
        applicationComponentDataRequest.applicationIdentifer = applicationIdentifer;
        applicationComponentDataRequest.component = component;
        applicationComponentDataRequest.block = block;
        byte[] messageData = applicationComponentDataRequest.toByteArray();
        m_serverConnectionHandler.getMessageQueue().queueMessageCopy(NetworkMessageID.APPLICATION_COMPONENT_DATA_REQUEST, (short) 0, messageData);
    }


    /* Public Methods */
    public boolean isUpdatePromptRequired() {
        // Prompt flag from the last APPLICATION_INFO_RESPONSE; false until one arrives.
        return m_bPrompt;
    }

    /**
     * The user's answer while the client waits for confirmation. True starts the download from
     * component 0; false skips the update and goes to login.
     */
    public void proceedWithUpdate(boolean runWizard) {
        if (runWizard) {
            m_wActiveComponent = 0;
            m_serverConnectionHandler.setClientState(Client.ClientState.UPDATE_STATE_READY_TO_SEND_COMPONENT_INFO_REQUEST);
        } else {
            m_serverConnectionHandler.setClientState(Client.ClientState.LOGIN_STATE_READY_TO_SEND_LOGIN_REQUEST);
        }
    }

    public void cancelUpdate() {
        // Only sets a flag. The cancel takes effect when the next data block after block 0 arrives
        // in processMessage, and attach clears it.
        m_bCancelUpdatePending = true;
    }

    public boolean isCompatible() {
        return m_bCompatibleVersion;
    }

    /**
     * Polls every 50 ms on the calling thread until the first update phase is over or the
     * connection is no longer active. Returns whether an update is available; a dropped connection
     * returns false and marks the version compatible.
     */
    public boolean waitForUpdateAvailability() {
        // Wait for the update messages
        while (m_serverConnectionHandler.isConnectionActive()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (m_bApplicationInfoResponseReceivedOrNotRequired == true) {
                break;
            }
        }

        if (!m_serverConnectionHandler.isConnectionActive()) {
            m_bCompatibleVersion = true;
            return false;
        }

        return m_bUpdateAvailable;
    }

    public boolean isUpdateSequenceComplete() {
        return m_bUpdateSequenceComplete;
    }

    public boolean isUpdateSuccessful() {
        return m_bUpdateSuccessful;
    }

    /**
     * Both paths are made absolute and normalized before the prefix test, so "." and ".." segments
     * cannot slip past it. The target must lie strictly inside the directory. Null input or a path
     * the file system cannot parse gives false.
     */
    private static boolean isWithinDirectory(String directory, String filePath) {
        if (directory == null || filePath == null) {
            return false;
        }
        try {
            Path base = Paths.get(directory).toAbsolutePath().normalize();
            Path target = Paths.get(filePath).toAbsolutePath().normalize();
            return !target.equals(base) && target.startsWith(base);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    private void openComponentFile(String szComponentFilePath) throws FileNotFoundException {
        fileOutputStream = new FileOutputStream(szComponentFilePath);
    }

    private void closeComponentFile() {
        // A failed close is only logged, so callers continue with their failure or next-component
        // handling.
        try {
            fileOutputStream.close();
        } catch (IOException e) {
            Debug.outputDebugMessage(e.getMessage());
        }
    }

    /**
     * Writes the entire block array and returns false on an I/O error, which makes processMessage
     * fail the update.
     */
    private boolean saveComponentData(byte[] ucBlockData, int wBlockSize) {
        try {
            fileOutputStream.write(ucBlockData);
            return true;
        } catch (IOException e) {
            Debug.outputDebugMessage(e.getMessage());
            return false;
        }
    }

    private void launchUpdateInstaller() {
        // Uses the download directory, the constructor's command-line arguments and the execute
        // status of the last executable component; the status is null if no component had one.
        m_serverConnectionHandler.fireMessage(NetworkEventType.LAUNCH_UPDATE_INSTALLER, new UpdateInstallerArgs(m_szDownloadDirectory, cmdLineArgs, m_ucExecuteStatus));
    }

    public ApplicationComponentInfo getActiveApplicationComponentInfo() {
        ApplicationComponentInfo applicationComponentInfo = new ApplicationComponentInfo();
        applicationComponentInfo.componentName = m_szActiveComponentFileName;
        applicationComponentInfo.fileSize = m_dwActiveComponentFileSize;
        return applicationComponentInfo;
    }

    /**
     * Computed in the info response handler; together with getApplicationBlocksReceived it lets a
     * caller show download progress.
     */
    public int getApplicationBlocksExpected() {
        return m_dwApplicationBlocksExpected;
    }

    public int getApplicationBlocksReceived() {
        return m_dwApplicationBlocksReceived;
    }

    /* Private Members */

    private ServerConnectionHandler m_serverConnectionHandler;
    private boolean m_bPrompt;
    private int m_dwApplicationVersion;
    private short m_wNumComponents;
    private int m_dwApplicationSize;
    private String m_szDownloadDirectory;
    private short m_wActiveComponent;
    private String m_szComponentFilePath;
    private String m_szIntallerFilePath;
    private String m_szIntallerFilePathQuoted;
    private long m_dwFileSizeExpected;
    private long m_dwFileSizeReceived;
    private short m_wBlockExpected;
    private long m_dwKeepAliveMessageTime;
    private boolean m_bCompatibilityResponseReceived;
    /**
     * Volatile because waitForUpdateAvailability polls it in a sleep loop while message handling
     * sets it.
     */
    private volatile boolean m_bApplicationInfoResponseReceivedOrNotRequired;
    private boolean m_bCompatibleVersion;
    private boolean m_bUpdateAvailable;
    private int m_dwApplicationBlocksExpected;
    private int m_dwApplicationBlocksReceived;
    private LorlelioMessages.ExecuteStatus m_ucExecuteStatus;
    private Version version;
    private String[] cmdLineArgs;
    private boolean m_bUpdateSequenceComplete;
    private boolean m_bUpdateSuccessful;
    private FileOutputStream fileOutputStream;
    private boolean m_bCancelUpdatePending;
    private String m_szActiveComponentFileName;
    private long m_dwActiveComponentFileSize;

}
