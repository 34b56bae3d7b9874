/*
 * Keeps one XMPP session alive for the app inside an Android service, stores chat events in the
 * local database and reports them to a single listener. Bound clients reach the public methods
 * through LocalBinder. Network work is queued on a one-thread XMPP executor, database work on a
 * one-thread database executor and file uploads on a two-thread pool, so jobs of each kind run in
 * the order they were submitted. doConnect builds the connection, registers stanza listeners
 * through addPacketListeners, rejoins open rooms and resends pending messages. Outgoing messages
 * stay in pendingMessagesMap until a stream-management acknowledgement marks their stored rows as
 * sent.
 */
package co.calvitro.services;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.webkit.URLUtil;

import co.calvitro.database.ChatsDb;
import co.calvitro.database.PrefManager;
import co.calvitro.extras.Constants;
import co.calvitro.extras.CountingRequestBody;
import co.calvitro.extras.Utils;
import co.calvitro.helpers.HttpHelper;
import co.calvitro.notification.NotificationHelper;
import co.calvitro.objects.ChatMessage;
import co.calvitro.objects.ChatUser;
import co.calvitro.xep.ActionMessage;
import co.calvitro.xep.ActionMessageProvider;
import co.calvitro.xep.BlockIQ;
import co.calvitro.xep.BlockIQProvider;
import co.calvitro.xep.FileExtension;
import co.calvitro.xep.FileExtensionProvider;

import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import net.jodah.expiringmap.ExpiringMap;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.caps.provider.CapsExtensionProvider;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.iqlast.LastActivityManager;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.Occupant;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.pep.PEPListener;
import org.jivesoftware.smackx.pep.PEPManager;
import org.jivesoftware.smackx.pep.packet.PEPEvent;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;
import org.jivesoftware.smackx.vcardtemp.provider.VCardProvider;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;
import org.json.JSONObject;
import org.jxmpp.util.XmppStringUtils;

/**
 * Started and bound service. onCreate must run before any other method, because it loads the
 * credentials, the contact list, the pending messages and the connection configuration that the
 * rest of the class reads.
 */
public class ChatClientService extends Service {

    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();
    /**
     * In-memory contact and room list, loaded from the database in onCreate and changed directly
     * by addUser, updateChatUser, removeUser and the message listeners. Lookups by bare JID scan
     * it in order and take the first match.
     */
    private ArrayList<ChatUser> friends_list = new ArrayList<>();
    /**
     * Static lock, shared by every instance of the service, held by doConnect while it checks for
     * a live connection, replaces the connection and registers its connection listener.
     */
    private static final Object syncObject = new Object();
    private ChatsDb chatsDb ;

    /**
     * Outgoing messages, keyed by stanza ID, that have been handed to the connection but not yet
     * acknowledged. The map is loaded from the database in onCreate, filled by sendChatMessage and
     * resendChatMessage, drained by the stanza-acknowledged listener, and replayed on every
     * successful connect.
     */
    private LinkedHashMap<String, ChatMessage> pendingMessagesMap = null ;
    private NotificationHelper nHelper;
    private OkHttpClient client = new OkHttpClient();

    private String username;
    private String password;
    private XMPPTCPConnectionConfiguration connConfig;
    private XMPPTCPConnection connection;
    private PrefManager prefs;
    private Handler handler;

    /**
     * Connection phase set by doConnect: 15 while connect and login run, which is the value
     * isConnecting checks, 11 after setup succeeds, and 10 after a failure.
     */
    private int _connection_status ;
    /**
     * Static count of connect attempts since the last successful setup. doConnect increments it on
     * every run and resets it to 0 after setup, and uses it for both the back-off delay and the
     * cap of five attempts.
     */
    private static int _num_retries ;
    /**
     * Own bare JID, derived from the stored username in onCreate. It is the sender of outgoing
     * messages and the source of the room nickname, and it is used to recognise this account among
     * room moderators.
     */
    private String self_jid ;
    /**
     * Single-thread executor for the database reads and writes this class starts, so those jobs
     * run one at a time in the order they were queued.
     */
    private ExecutorService dbThread= Executors.newSingleThreadExecutor() ;
    /**
     * Single-thread executor for work on the XMPP connection. doConnect occupies it for the whole
     * connect, including its retry sleep, so every later XMPP job waits behind it.
     */
    ExecutorService xmppThread = Executors.newFixedThreadPool(1);
    /**
     * Rooms by bare JID. A key mapped to null means a join is in progress, and a non-null value is
     * the joined room. The map is cleared whenever the connection closes or is torn down.
     */
    private HashMap<String, MultiUserChat> joinedRooms = new HashMap<>();
    ArrayList<String> hideMsgsJid;

    public String getSelf_jid() {
        return self_jid;
    }

    /**
     * Receiver of every event the service raises. It is never null after onCreate, because
     * setXMPPListener(null) installs the notification-only listener.
     */
    XMPPListener xmppListener = null ;
    /**
     * Class used for the client Binder.
     */
    public class LocalBinder extends Binder {
        public ChatClientService getService() {
            // Return this instance so clients can call public methods
            return ChatClientService.this;
        }
    }


    /**
     * Binding also starts a connect when credentials were loaded, so a client that only binds
     * still gets a session. doConnect reports connected and stops early if a live connection
     * already exists.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if(username != null && password != null) {
            doConnect();
        }
        Utils.log("ChatService", "onBind called");
        return mBinder;
    }

    /**
     * Default listener, used while no client has registered one. Incoming one-to-one and room
     * messages become notifications, and every other event is ignored.
     */
    private XMPPListener notificationListener(){
        return new XMPPListener() {
            @Override
            public void onChatMessage(ChatMessage msg) {
                boolean isMuted = false;
                // If the mute lookup throws, only the mute flag is lost; the notification is still
                // posted.
                try {
                    isMuted = isMuted(XmppStringUtils.parseBareJid(msg.message.getFrom()));
                }catch(Exception e){
                    e.printStackTrace();
                }
                nHelper.notify(msg, isMuted);
            }

            @Override
            public void onGroupChatMessage(ChatMessage msg) {
                // For room messages the bare JID of the sender is the room's own JID, so muting
                // applies per room rather than per occupant.
                boolean isMuted = false ;
                try{
                    isMuted = isMuted(XmppStringUtils.parseBareJid(msg.message.getFrom()));
                }catch(Exception e){
                    e.printStackTrace();
                }
                nHelper.notify(msg, isMuted);
            }

            @Override
            public void onChatMessageSending(ChatMessage msg) {

            }

            @Override
            public void onChatMessageSent(String stanzaId) {

            }

            @Override
            public void onChatMessageDelivered(String stanzaId) {

            }

            @Override
            public void onChatMessageFailed(ChatMessage msg) {

            }

            @Override
            public void onUserPresenceChanged(String fromBareJid) {

            }

            @Override
            public void onUserAdded(ChatUser cu) {

            }

            @Override
            public void onUserUpdated(ChatUser cu) {

            }

            @Override
            public void onUserRemoved(String bare_jid) {

            }

            @Override
            public void rosterEntryAdded(String addr) {

            }

            @Override
            public void rosterEntryDeleted(String addr) {

            }


            @Override
            public void onOldMessagesLoaded(String titleUser, ArrayList<ChatMessage> data) {

            }

            @Override
            public void onConnecting() {

            }

            @Override
            public void onConnectionError() {

            }

            @Override
            public void onRoomJoined(String jid) {

            }

            @Override
            public void onRoomLeft(String jid) {

            }

            @Override
            public void onChatMessageDeleted(ChatMessage msg) {

            }

            @Override
            public void onConnected() {

            }

            @Override
            public void onListBlockedUsers(ArrayList<String> users) {

            }

            @Override
            public void onUserBannedFromMuc(ChatMessage msg, ChatUser cu) {

            }

            @Override
            public void onChatMessageUploadProgress(ChatMessage currentMsg, long totalBytes, final long written) {

            }
        } ;
    }

    /**
     * Order matters here. The database and preferences must be ready before the credentials are
     * read, and the credentials must be read before the connection configuration is built, because
     * the configuration captures username and password once.
     */
    @Override
    public void onCreate() {
        Utils.log("ChatService","onCreate called") ;
        chatsDb = ChatsDb.getInstance(this) ;
        friends_list = chatsDb.getChatUsers();
        Utils.log("ChatService", "got friends list") ;
        prefs = PrefManager.getInstance(this) ;

        Pair<String, String> loginPair = prefs.getLogin() ;
        if(loginPair == null || loginPair.first == null){
            stopSelf();
        }
        username = loginPair.first ;
        password = loginPair.second ;
        self_jid = Utils.fromUsernameToJid(username) ;

        nHelper = NotificationHelper.getInstance(this) ;

        // Smack's ProviderManager is static, so these registrations apply to every connection in
        // the process. They let incoming stanzas be parsed into delivery receipts, receipt
        // requests, entity capabilities, vCards, and the app's own block, file and action
        // extensions.
        ProviderManager.addExtensionProvider("received", "urn:xmpp:receipts",
                new DeliveryReceipt.Provider());

        // Add the DeliveryReceiptRequest provider
        ProviderManager.addExtensionProvider("request", new DeliveryReceiptRequest().getNamespace(),
                new DeliveryReceiptRequest.Provider());

        // CapExtensionProvider to enable caps
        ProviderManager.addExtensionProvider("c", "http://jabber.org/protocol/caps",
                new CapsExtensionProvider());

        // VCard Provider
        ProviderManager.addIQProvider("vCard", "vcard", new VCardProvider());

        //Block Provider
        ProviderManager.addIQProvider(BlockIQ.ELEMENTNAME_BLOCK, BlockIQ.ELEMENT_NAMESPACE,
                new BlockIQProvider(BlockIQ.ELEMENTNAME_BLOCK));
        // This provider, the one before it and the one after it all share BlockIQ's namespace and
        // differ only in element name. The element name is passed to each provider so it knows
        // which element it parses.
        ProviderManager.addIQProvider(BlockIQ.ELEMENTNAME_BLOCKLIST, BlockIQ.ELEMENT_NAMESPACE,
                new BlockIQProvider(BlockIQ.ELEMENTNAME_BLOCKLIST));
        ProviderManager.addIQProvider(BlockIQ.ELEMENTNAME_UNBLOCK, BlockIQ.ELEMENT_NAMESPACE,
                new BlockIQProvider(BlockIQ.ELEMENTNAME_UNBLOCK));

        //File Provider
        ProviderManager.addExtensionProvider(FileExtensionProvider.ELEMENT, FileExtensionProvider.NAMESPACE, new FileExtensionProvider());

        //action message provider
        ProviderManager.addExtensionProvider(ActionMessageProvider.ELEMENT,ActionMessageProvider.NAMESPACE, new ActionMessageProvider());

        // Stream compression, the Smack debugger and an initial available presence are switched
        // on. The resource comes from preferences, and username and password are fixed into the
        // configuration at this point.
        connConfig = XMPPTCPConnectionConfiguration.builder().setHost("chat.chatservice.example").
                setCompressionEnabled(true).
                setServiceName("chatserver.example").setUsernameAndPassword(username, password).
                setResource(prefs.getResource()).setDebuggerEnabled(true).setSendPresence(true).build();

        // Handler on the main looper, used only to schedule delayed reconnect attempts from
        // doConnect.
        handler = new Handler(Looper.getMainLooper());
        setXMPPListener(null);
        // Messages that were pending when the service last ran are restored, so that doConnect can
        // resend them. A null result is replaced by an empty map, so later code can use the map
        // without null checks.
        pendingMessagesMap = chatsDb.getPendingMessagesMap() ;

        if(pendingMessagesMap == null){
            pendingMessagesMap = new LinkedHashMap<>() ;
        }
    }

    /**
     * Drops the current connection and the state tied to it: the presence cache and joined rooms
     * are cleared, and the listener is told the connection failed. It does not reconnect;
     * pingFailed and sendXmppMessage follow it with doConnect.
     */
    public void tryDisconnect(){
        if(connection != null && connection.isConnected()){
            connection.disconnect();
        }
        connection = null ;
        lastActivity.clear();
        joinedRooms.clear();
        xmppListener.onConnectionError();
    }


    /**
     * Intents may carry two flags. networkChanged forces a disconnect. screenOn disconnects only a
     * connection that is down and not connecting, or one that is waiting for stream resumption. In
     * every case a connect is then queued, and that connect reuses a connection that is still
     * live.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle b = null ;
        // A null intent is possible when the system recreates a sticky service, hence the check
        // before reading extras.
        if (intent != null) {
            b = intent.getExtras();
        }
        if(b != null) {
            if (b.getBoolean("networkChanged")) {
                tryDisconnect() ;
            } else if (b.getBoolean("screenOn")) {
                try {
                    if (connection != null && ((!connection.isConnected() &&
                            !isConnecting()) || connection.isDisconnectedButSmResumptionPossible())) {
                        tryDisconnect() ;
                    }
                }catch(Exception e){
                }
            }
        }
        if(username != null && password != null) {
            Utils.log("ChatService","onStartCommand");
            doConnect();
        }
        // START_STICKY asks Android to recreate the service after it is killed, so the session
        // comes back without a client starting it.
        return START_STICKY ;
    }

    /**
     * Null reinstalls the notification-only listener. A real listener is immediately told the
     * current state (connected, connecting or in error), so a newly attached screen does not wait
     * for the next transition to show it.
     */
    public void setXMPPListener(XMPPListener l){
        if(l == null){
            xmppListener = notificationListener() ;
        }else {
            xmppListener = l;
            if(isConnected()){
                xmppListener.onConnected();
            }else if(isConnecting()){
                xmppListener.onConnecting();
            }else{
                xmppListener.onConnectionError();
            }
        }
    }

    /**
     * method to get list of contacts
     */
    public ArrayList<ChatUser> getContacts(){
        Utils.log("ChatService","retrieving friends") ;
        return friends_list ;
    }

    /**
     * True only between the point where doConnect sets status 15 and the point where it sets 11 or
     * 10.
     */
    private boolean isConnecting(){
        return _connection_status == 15 ;
    }

    /**
     * False when no connection object exists, as after tryDisconnect or a failed connect, both of
     * which set connection to null.
     */
    public boolean isConnected(){
        if(connection != null){
            return connection.isConnected() ;
        }else return false ;
    }


    /**
     * Queues one connect attempt on the XMPP executor. An attempt creates a fresh
     * XMPPTCPConnection with stream management, connects and logs in, registers the stanza
     * listeners, rejoins open rooms, resends pending messages and then reports onConnected. Any
     * exception tears the connection down, reports onConnectionError and, while fewer than five
     * attempts have run, schedules another attempt with a growing delay.
     */
    public void doConnect(){
        xmppThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (syncObject) {
                        // The attempt is counted before the connected check, so even a call that
                        // finds a live connection advances the counter until a successful setup
                        // resets it.
                        _num_retries ++ ;
                        Utils.log("ChatService","doconnect called : connectionStatus " + _connection_status + " connection : " + connection);
                        // A live connection is reused, and the listener is still told it is
                        // connected.
                        if (connection != null && connection.isConnected()) {
                            xmppListener.onConnected();
                            return;
                        }
                        xmppListener.onConnecting();

                        connection = new XMPPTCPConnection(connConfig);
                        connection.setUseStreamManagement(true);
                        // Closing, whether clean or on error, clears the presence cache and the
                        // joined rooms, because both belong to the session, and tells the
                        // listener. A successful reconnection is only logged.
                        connection.addConnectionListener(new ConnectionListener() {
                            @Override
                            public void connected(XMPPConnection connection) {
                            }

                            @Override
                            public void authenticated(XMPPConnection connection, boolean resumed) {
                            }

                            @Override
                            public void connectionClosed() {
                                lastActivity.clear();
                                joinedRooms.clear();
                                xmppListener.onConnectionError();
                            }

                            @Override
                            public void connectionClosedOnError(Exception e) {
                                lastActivity.clear();
                                joinedRooms.clear();
                                xmppListener.onConnectionError();
                            }

                            @Override
                            public void reconnectingIn(int seconds) {
                                Utils.log("ChatService","reconnecting in :" + seconds);
                            }

                            @Override
                            public void reconnectionFailed(Exception e) {
                                xmppListener.onConnectionError();
                            }

                            @Override
                            public void reconnectionSuccessful() {
                                Utils.log("ChatService","reconnection done");
                            }

                        });
                    }

                    // Roster loading at login is switched off, and every incoming subscription
                    // request is accepted automatically.
                    Roster.getInstanceFor(connection).setRosterLoadedAtLogin(false);
                    Roster.getInstanceFor(connection).setSubscriptionMode(Roster.SubscriptionMode.accept_all);

                    // Set before connect and login so that isConnecting reports true during both
                    // blocking calls.
                    _connection_status = 15;
                    connection.connect() ;

                    LastActivityManager.setEnabledPerDefault(true);
                    connection.login();
                    if(connection.isUsingCompression()) Log.d("ChatService", "compressions is being used");
                    // Listeners are registered after login, once for each new connection object,
                    // since each attempt builds a fresh connection.
                    addPacketListeners() ;

                    // Only entries that are both rooms and marked open are rejoined. Each join is
                    // queued on this same executor, so it starts after this attempt finishes.
                    for(ChatUser u :friends_list){
                        if(u.isMUC() && u.isOpen()){
                            joinMUCRoom(u) ;
                        }
                    }
                    // Each unacknowledged message is sent again with its original stanza ID, so a
                    // late acknowledgement or receipt still matches the stored row. These sends
                    // are also queued behind this job.
                    if(pendingMessagesMap != null){
                        Collection<ChatMessage> pendingMessages = pendingMessagesMap.
                                values() ;
                        for(ChatMessage msg: pendingMessages){
                            resendChatMessage(msg);
                        }
                    }

                    _connection_status = 11;

                    xmppListener.onConnected();

                    // Stream-management acknowledgements carry the stanza ID of a stanza the
                    // server has taken. The database update runs on the database executor. Only
                    // when it changed a row is the message dropped from the pending map and
                    // reported as sent, so acknowledgements for other stanzas change nothing.
                    connection.addStanzaAcknowledgedListener(new StanzaListener() {
                        @Override
                        public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
                            String receiptId = packet.getStanzaId() ;
                            dbThread.execute(new Runnable() {
                                @Override
                                public void run() {
                                    if(chatsDb.setMessageSentByPacketId(receiptId) > 0){
                                        pendingMessagesMap.remove(receiptId) ;
                                        xmppListener.onChatMessageSent(receiptId) ;
                                    }
                                }
                            });
                        }
                    });
                    // A failed server ping is treated as a dead link: the connection is torn down
                    // and a new attempt is queued.
                    PingManager.getInstanceFor(connection).registerPingFailedListener(new PingFailedListener() {
                        @Override
                        public void pingFailed() {
                            Utils.log("ChatService","ping failed");
                            tryDisconnect() ;
                            doConnect() ;
                        }
                    });
                    // A receipt is returned automatically for every incoming receipt request, and
                    // each incoming receipt marks the matching stored message as delivered.
                    DeliveryReceiptManager.getInstanceFor(connection).setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
                    DeliveryReceiptManager.getInstanceFor(connection).addReceiptReceivedListener(new ReceiptReceivedListener() {
                        @Override
                        public void onReceiptReceived(String fromJid, String toJid, String receiptId, Stanza receipt) {
                            onDeliveryReceiptReceived(receiptId) ;
                        }
                    });
                    //Setting latitude and longitude: begin
                    _num_retries = 0 ;
                    // Setup has succeeded by this point, and the retry counter has just been
                    // reset. The rest of the job reports the device's last network location to the
                    // backend, but only when the rounded coordinates differ from those saved in
                    // preferences. For example, with 12.4,77.6 saved and 12.6,77.6 now, the
                    // latitudes round to 12 and 13 and trigger an update, while a move from 12.4
                    // to 12.45 does not.
                    LocationManager locMgr = (LocationManager) getSystemService(LOCATION_SERVICE);
                    Location loc = locMgr
                            .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if(loc!=null)
                    {
                        if((Math.round(loc.getLatitude()) != Math.round(prefs.getLatitude()))
                                || (Math.round(loc.getLongitude()) != Math
                                .round(prefs.getLongitude()))) {
                            // A reverse-geocoding result from the Google Maps geocoding service is
                            // fetched first and passed on unchanged as the gmapjson field.
                            String url = "http://maps.googleapis.com/maps/api/geocode/json?latlng="+loc.getLatitude()+","+loc.getLongitude()+"&sensor=true";
                            Request request = new Request.Builder().url(url).build();
                            // This lookup shares the outer try, so an exception from either HTTP
                            // call reaches the catch blocks below and tears down the connection
                            // that has just come up.
                            Response response = Constants.getClient(ChatClientService.this).newCall(request).execute();
                            String json = response.body().string();


                            // Saved before the backend post, so a failed post is not retried until
                            // the rounded position changes again.
                            prefs.setLatLong(loc.getLatitude(),
                                    loc.getLongitude());

                            RequestBody requestBody = new FormEncodingBuilder().add("latitude",String.valueOf(loc.getLatitude()))
                                    .add("longitude", String.valueOf(loc.getLongitude())).add("gmapjson", json).add("username",username)
                                    .add("password",password).build();
                            request = new Request.Builder().url("https://chatservice.example/xmpp/v2/updatelatlong.php").post(requestBody).build();
                            json = Constants.getClient(ChatClientService.this).newCall(request).execute().body().string();
                            // Both outcomes of the post leave through a return, so the failure
                            // path below is skipped either way.
                            if(json != null && json.equals("true")){
                                return;
                            }
                        }
                    }
                    //Setting latitude and longitude: end
                    return;
                } catch (SASLErrorException e) {
                    // Authentication failures go through the same teardown and retry as any other
                    // failure.
                    Utils.log("ChatService", "Login failed");
                    e.printStackTrace();
                } catch (XMPPException e) {
                    Utils.log("ChatService", "exception in connection");
                    e.printStackTrace();
                } catch (SmackException e) {
                    Utils.log("ChatService", "exception in connection");
                    e.printStackTrace();
                } catch (Exception e) {
                    Utils.log("ChatService", "exception in connection");
                    e.printStackTrace();
                }
                // Failure path: the half-built connection is disconnected, the status becomes 10
                // and the reference is dropped, so the next attempt builds a new connection.
                try {
                    if (connection != null) {
                        Utils.log("ChatService","disconnect called because of exception");
                        connection.disconnect() ;
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
                _connection_status = 10 ;
                connection = null ;
                Utils.log("ChatService","doconnect called before reconnection : connectionStatus " + _connection_status);
                xmppListener.onConnectionError();


                // The back-off grows with the attempt count. After the third failed attempt the
                // executor thread sleeps 3 seconds and the next attempt is posted 3 seconds later,
                // so about 6 seconds pass. The sleep blocks the XMPP executor and holds back every
                // queued XMPP job.
                try {
                    Thread.sleep(_num_retries * 1000);
                }catch(InterruptedException e){
                    e.printStackTrace();
                }
                // After the fifth failure no new attempt is scheduled. From then on, each later
                // doConnect call makes a single attempt, because the counter only grows until a
                // successful setup resets it.
                if(_num_retries < 5) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            doConnect();
                        }
                    }, _num_retries * 1000);
                }
            }
        }) ;
    }

    /**
     * Cleanup is queued rather than run inline. The disconnect waits behind any pending XMPP job,
     * and the database is closed only after the database jobs already queued have run.
     */
    @Override
    public void onDestroy() {
        Utils.log("ChatService", "service destroyed");
        super.onDestroy();
        xmppThread.execute(new Runnable() {
            @Override
            public void run() {
                if(connection != null){
                    try {
                        connection.disconnect();
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                connection = null ;
            }
        });
        dbThread.execute(new Runnable() {
            @Override
            public void run() {
                chatsDb.close() ;
            }
        });
    }


    /**
     * Loads a page of stored messages for jid, starting at offset, on the database executor and
     * hands it to the listener. The listener is called on that executor, not on the main thread.
     */
    public void getOldChatMessages(final String jid, final int offset) {
        Utils.log("ChatService", "old:"+jid+":"+offset);
        dbThread.execute(new Runnable() {
            @Override
            public void run() {
                xmppListener.onOldMessagesLoaded(jid, chatsDb.getMessages(jid, offset)) ;
            }
        });
    }

    /**
     * Linear scan of friends_list for an exact bare JID match.
     */
    private boolean isInContacts(String jid){
        for (ChatUser users:friends_list
                ){
            if (users.bare_jid.equals(jid)){
                return true ;
            }
        }
        return false ;
    }

    /**
     * A contact counts as muted only when its entry in friends_list is in the MUTED group. JIDs
     * with no entry are never muted.
     */
    private boolean isMuted(String jid){
        for (ChatUser user:friends_list
                ){
            if (user.bare_jid.equals(jid)){
                return user.user_group == ChatUser.UserGroups.MUTED ;
            }
        }
        return false ;
    }

    /**
     * Marks the stored message with this stanza ID as delivered. The listener hears about it only
     * when a row changed, so receipts for unknown or deleted messages produce no event.
     */
    private void onDeliveryReceiptReceived(final String receiptId){
        dbThread.execute(new Runnable() {
            @Override
            public void run() {
                if(chatsDb.setMessageDeliveredByPacketId(receiptId) > 0){
                    xmppListener.onChatMessageDelivered(receiptId);
                }
            }
        });
    }

    /**
     * Returns the first friends_list entry with this bare JID, or null when none matches.
     */
    private ChatUser getContactByJid(String jid) {
        for (ChatUser user:friends_list
                ){
            if (user.bare_jid.equals(jid))
                return user ;
        }
        return null ;
    }


    /**
     * Registers this connection's stanza listeners for one-to-one chat, room messages, errors,
     * block IQs, presence, room invitations and action messages. Smack calls them outside the XMPP
     * executor, and each hands its database work to the database executor.
     */
    public void addPacketListeners(){
        connection.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) {
                // The CHAT filter admits only messages, so the cast holds. A message carrying a
                // delivery receipt is handled as a receipt and is never stored.
                Message message = (Message) packet;
                final DeliveryReceipt rcpt = DeliveryReceipt.from(message) ;
                if(rcpt != null){
                    onDeliveryReceiptReceived(rcpt.getId());
                }else {
                    String full_jid = message.getFrom();
                    String bare_jid = XmppStringUtils.parseBareJid(full_jid);
                    Utils.log("ChatService", "got message:" + message.getBody());
                    ChatUser user = getContactByJid(bare_jid);
                    // Messages from contacts whose entry is blocked are dropped before they reach
                    // the database.
                    if (user != null && user.isUserBlocked()) {
                        return ;
                    }
                    // Stored messages and pending entries are matched by stanza ID, so a message
                    // without one is given a random five-character ID.
                    if (message.getStanzaId() == null) {
                        message.setStanzaId(StringUtils.randomString(5));
                    }

                    final ChatMessage msg = new ChatMessage(message);
                    msg.setMessageTypeIncoming();
                    try {
                        // A delay stamp marks a message the server held and forwarded later. Its
                        // stamp becomes the message date, so offline messages keep the time they
                        // were sent.
                        DelayInformation tmp = (DelayInformation) packet.getExtension("delay", "urn:xmpp:delay");
                        if (tmp != null) {
                            msg.date = tmp.getStamp();
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    msg.file_extension = (FileExtension) packet.getExtension(FileExtensionProvider.NAMESPACE);
                    msg.message_status = ChatMessage.MessageStatus.UNREAD;
                    // The message is stored first and passed to the listener afterwards, so the
                    // listener sees its database ID.
                    dbThread.execute(new Runnable() {
                        @Override
                        public void run() {
                            msg.databaseId = chatsDb.addMessage(msg);
                            xmppListener.onChatMessage(msg);
                        }
                    });
                    // An unknown sender becomes an incoming contact with one unread message. Its
                    // profile is fetched over HTTP right here, on Smack's listener thread, before
                    // addUser stores it.
                    if (user == null) {
                        user = getChatUserFromJID(bare_jid) ;
                        user.setUserGroup(ChatUser.UserGroups.INCOMING_CONTACT);
                        user.updateLastMessage(msg);
                        user.unread_msgs = 1 ;
                        addUser(user);
                        Log.i("ChatService", "adding user from message");
                    }else{
                        // For known contacts only the last-message summary is updated; the unread
                        // count is not changed here.
                        user.updateLastMessage(msg);
                    }
                }
            }
        }, MessageTypeFilter.CHAT);


        connection.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) {
                // Room messages without a body are ignored.
                Message message = (Message) packet ;
                String bare_jid = XmppStringUtils.parseBareJid(message.getFrom()) ;
                if(message.getBody() != null) {
                    final ChatUser user = getContactByJid(bare_jid);
                    if(user != null && user.isUserBlocked()){
                        return ;
                    }
                    if (message.getStanzaId() == null) {
                        message.setStanzaId(StringUtils.randomString(5));
                    }
                    final ChatMessage msg = new ChatMessage(message);
                    msg.setMessageTypeIncoming();
                    try {
                        DelayInformation tmp = (DelayInformation) packet.getExtension("delay", "urn:xmpp:delay");
                        if (tmp != null) {
                            msg.date = tmp.getStamp();
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }

                    msg.file_extension = (FileExtension) packet.getExtension(FileExtensionProvider.NAMESPACE);

                    msg.message_status = ChatMessage.MessageStatus.UNREAD;
                    dbThread.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Rooms echo each message to every occupant, including the sender.
                            // When the sender's nickname equals username, the message is treated
                            // as this account's own. If it matches a stored message, that row is
                            // marked delivered and nothing new is stored. Otherwise it is stored
                            // as an outgoing, delivered message, with self_jid as sender and the
                            // room address it came from as recipient.
                            if(XmppStringUtils.parseResource(message.getFrom()).equals(username)){
                                String receiptId = msg.message.getStanzaId();
                                if(chatsDb.setMessageDeliveredByPacketId(receiptId) > 0){
                                    xmppListener.onChatMessageDelivered(receiptId);
                                    return;
                                }
                                msg.setMessageTypeOutgoing();
                                msg.setMessageStatusDelivered();
                                String from = msg.message.getFrom() ;
                                msg.message.setFrom(self_jid);
                                msg.message.setTo(from);
                            }
                            msg.databaseId = chatsDb.addMessage(msg);
                            xmppListener.onGroupChatMessage(msg);
                            // The last-message summary is updated only for rooms already in
                            // friends_list.
                            if(user != null){
                                user.updateLastMessage(msg);
                            }
                        }
                    }) ;
                }
            }
        }, MessageTypeFilter.GROUPCHAT);

        connection.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) {
                // Error-type messages are only logged.
                Log.e("ChatServiceError", packet.toString());
            }
        }, MessageTypeFilter.ERROR);

        connection.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
                // StanzaTypeFilter admits only BlockIQ stanzas, so the cast holds. Only block-list
                // responses reach the listener; other block IQs are logged.
                BlockIQ block = (BlockIQ) packet ;
                if(block.isBlockList()){

                    xmppListener.onListBlockedUsers(block.getItems()) ;
                }
                Utils.log("ChatService", "Blocked:" + block.toString());
            }
        }, new StanzaTypeFilter(BlockIQ.class));

        connection.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
                // Every presence stanza updates the presence cache through presenceUpdated.
                Presence presence = (Presence) packet;
                presenceUpdated(presence) ;
            }
        }, StanzaTypeFilter.PRESENCE);

        // Standard room invitations: the room's details are fetched over HTTP on the XMPP executor
        // and, when they parse, the room is added like a contact.
        MultiUserChatManager.getInstanceFor(connection).addInvitationListener(new InvitationListener() {
            @Override
            public void invitationReceived(XMPPConnection conn, final MultiUserChat room, String inviter, String reason, String password, Message message) {
                xmppThread.execute(new Runnable() {
                    @Override
                    public void run() {
                        ChatUser u = getMUCChatUserFromJID(room.getRoom()) ;
                        if(u != null){
                            Log.i("ChatService", "invite rcvd room:"+u.bare_jid+":"+u.real_name+":"+u.username);
                            addUser(u) ;
                        }
                    }
                }) ;
            }
        });
        connection.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
                // The extension filter guarantees that the action extension is present. Only the
                // InviteToMuc type is handled. Its text1 holds a room name, as sent by inviteUser,
                // which is turned into a room JID and resolved over HTTP before the room is added.
                final ActionMessage am = (ActionMessage) packet.getExtension(ActionMessageProvider.ELEMENT, ActionMessageProvider.NAMESPACE);
                Utils.log("ChatService", "am:"+am.getType()+":"+am.getText1());
                switch(am.getType()){
                    case ActionMessage.Type.InviteToMuc:
                        // invitation to a room
                        Utils.log("ChatService", "invited:"+am.getText1());
                        ChatUser u = getMUCChatUserFromJID(Utils.fromRoomNameToJid(am.getText1())) ;
                        if(u != null){
                            Log.i("ChatService", "invite rcvd room:"+u.bare_jid+":"+u.real_name+":"+u.username);
                            addUser(u) ;
                        }
                        break ;
                }
            }
        }, new StanzaExtensionFilter(ActionMessageProvider.ELEMENT, ActionMessageProvider.NAMESPACE));
    }

    /**
     * Sends the app's own room invitation as a headline message carrying an ActionMessage whose
     * text1 is the room name. The receiving client handles it in the action-message listener of
     * addPacketListeners.
     */
    private void inviteUser(final String b_jid, final String room_name){
        xmppThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Message msg = new Message(b_jid);
                    msg.setType(Message.Type.headline);
                    ActionMessage action = new ActionMessage(ActionMessage.Type.InviteToMuc);
                    action.setText1(room_name);
                    msg.addExtension(action);
                    connection.sendStanza(msg);
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Presence feeds the lastActivity cache. An available presence from a contact stores 0, which
     * isOnline reads as online. Any other presence, and every presence from a room, removes the
     * entry so the next getLastActivity call fetches it again. The listener is told in both cases.
     */
    private void presenceUpdated(Presence presence){
        if(presence.getFrom() != null) {
            String bareJid = XmppStringUtils.parseBareJid(presence.getFrom());
            if(presence.isAvailable() && !Utils.isFromMuc(presence.getFrom())){
                lastActivity.put(bareJid, 0L) ;
            }else{
                lastActivity.remove(bareJid) ;
            }
            xmppListener.onUserPresenceChanged(bareJid) ;
        }
    }

    /**
     * Used on reconnect for messages already in the database. It registers the message as pending
     * again and resends it without inserting a new row.
     */
    private void resendChatMessage(final ChatMessage msg){
        pendingMessagesMap.put(msg.message.getStanzaId(), msg) ;
        sendXmppMessage(msg);
    }

    /**
     * Issues an HTTP HEAD request and returns the length, type and disposition headers as strings,
     * or null if the URL is malformed or the request fails. The length is the string form of
     * getContentLength, which is -1 when the server sends none. The type and disposition values
     * may be null.
     */
    public HashMap<String,String> getHEADHeaders(String stringurl){
        HttpURLConnection urlConnection = null;
        // This system property switches off HTTP keep-alive for HttpURLConnection in the whole
        // process, not just for this request.
        System.setProperty("http.keepAlive", "false");
        try {
            URL url = new URL(stringurl);
            urlConnection = (HttpURLConnection) url
                    .openConnection();
            urlConnection.setRequestMethod("HEAD");
            // Opening and closing the input stream sends the request and makes the response
            // headers readable.
            urlConnection.getInputStream().close();
            HashMap<String,String> headers = new HashMap<>();
            headers.put("content-length",String.valueOf(urlConnection.getContentLength()));
            headers.put("content-type",urlConnection.getContentType());
            headers.put("content-disposition",urlConnection.getHeaderField("content-disposition"));
            return headers;
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return null;
    }

    /**
     * Registers the message as pending and fills in the sender. It then queues two jobs on
     * different executors, a database job and the XMPP send, so their relative order is not fixed.
     */
    private void sendChatMessage(final ChatMessage msg, boolean processed){
        pendingMessagesMap.put(msg.message.getStanzaId(), msg) ;
        if(msg.message.getFrom() == null) msg.message.setFrom(self_jid);

        // add message only if it was not already added by sendFile
        dbThread.execute(new Runnable() {
            @Override
            public void run() {
                // sendFile has already stored messages whose status is file-uploading. Only other
                // messages get a fresh date, the sending status and a new row; both kinds end with
                // the sending status.
                if(!msg.isMessageStatusFileUploading()){
                    msg.updateDate();
                    msg.setMessageStatusSending();
                    msg.databaseId = chatsDb.addMessage(msg);
                    xmppListener.onChatMessageSending(msg);
                }
                msg.setMessageStatusSending();
            }
        });
        sendXmppMessage(msg);
    }

    /**
     * Text messages go straight out. A body that is a single valid URL is first checked with a
     * HEAD request on the XMPP executor. If the server reports an image type, the message gets
     * file details, with a name guessed from the URL and headers, so a link to a PNG is sent as an
     * image message. Non-image links and failed requests are sent as plain text.
     */
    public void sendChatMessage(final ChatMessage msg){
        String body = msg.message.getBody();
        if(body == null || !URLUtil.isValidUrl(body)){
            sendChatMessage(msg, true);
            return;
        }
        xmppThread.execute(new Runnable() {
            @Override
            public void run() {
                HashMap<String,String> headers = getHEADHeaders(body);
                if(headers != null){
                    String content_type = headers.get("content-type");
                    if (content_type!=null){
                        boolean isImg = headers.get("content-type").startsWith("image/");
                        // A length of -1, reported when the server gives none, parses without
                        // error.
                        long contentlength = Long.parseLong(headers.get("content-length"));
                        String filename = URLUtil.guessFileName(body, headers.get("content-disposition"), headers.get("content-type")) ;
                        if(isImg){
                            msg.addFileToMessage(filename, contentlength, body) ;
                        }
                    }
                }
                sendChatMessage(msg, true);
            }
        });
    }

    /**
     * Sends on the XMPP executor. Chat-type messages get a delivery receipt request unless they
     * already carry one, so the peer's receipt can later mark the row delivered. A
     * NotConnectedException leaves the message in the pending map and restarts the connection,
     * whose setup resends it. Any other failure marks the row as an error and notifies the
     * listener.
     */
    private void sendXmppMessage(final ChatMessage msg){
        xmppThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Utils.log("ChatService","Recpt request:" + DeliveryReceiptRequest.from(msg.message));
                    if(msg.isMessageTypeChat() && DeliveryReceiptRequest.from(msg.message) == null){
                        DeliveryReceiptRequest.addTo(msg.message);
                    }
                    connection.sendStanza(msg.message);
                    if(msg.message.getFrom() == null) msg.message.setFrom(self_jid);
                } catch (SmackException.NotConnectedException e) {
                    tryDisconnect();
                    doConnect();
                } catch(Exception e) {
                    dbThread.execute(new Runnable() {
                        @Override
                        public void run() {
                            msg.setMessageStatusError();
                            chatsDb.updateMessageStatus(msg);
                            xmppListener.onChatMessageFailed(msg);
                        }
                    });
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Creates a roster entry with no groups; failures are only logged.
     */
    private void addToRoster(final String name, final String bare_jid){
        xmppThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Roster.getInstanceFor(connection).createEntry(bare_jid, name, null);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches room details as JSON over HTTP and builds a ChatUser from them. Any network or
     * parsing failure yields null, which callers treat as nothing to add.
     */
    private ChatUser getMUCChatUserFromJID(String bareJid){
        ChatUser user = null ;
        try {
            JSONObject json = new JSONObject(getPage("http://chatservice.example/xmpp/v2/muc_get_room_details.php?jid=".concat(bareJid)));
            user = new ChatUser(json);
        }catch(Exception e){
            e.printStackTrace();
        }
        return user ;
    }


    /**
     * Blocking GET whose cache-control header accepts a cached response up to 10 days old, so
     * repeated profile or room lookups can be answered from the HTTP client's cache if it has one.
     * It throws IOException on network failure, and callers run it off the main thread.
     */
    private String getPage(String url) throws IOException{
        Request request = new Request.Builder().url(url).
                cacheControl(new CacheControl.Builder().maxAge(10, TimeUnit.DAYS).build()).
                build() ;
        Response response = Constants.getClient(ChatClientService.this).newCall(request).
                execute();
        return response.body().string();
    }

    /**
     * Builds a contact from a bare JID and fills in gender and real name from the profile
     * endpoint. On any failure the user is still returned, with only what the ChatUser constructor
     * set. A profile without a gender throws from getInt and leaves real_name unset too, because
     * gender is read first.
     */
    private ChatUser getChatUserFromJID(String bareJid){
        ChatUser user = new ChatUser(bareJid) ;
        try {
            Utils.log("ChatService", "uname:"+user.username);
            String url = "http://chatservice.example/xmpp/v3/profile.php?username=".concat(user.username);
            String json = getPage(url) ;
            JSONObject data = new JSONObject(json) ;
            user.gender = data.getInt("gender") ;
            user.real_name = data.optString("realname") ;
        }catch(Exception e){
            e.printStackTrace();
        }
        return user ;
    }

    /**
     * Same profile lookup as getChatUserFromJID, applied to an existing user. The object passed in
     * is changed and returned.
     */
    private ChatUser updateChatUserFromHttp(ChatUser user) {
        try {
	    String url = "http://chatservice.example/xmpp/v3/profile.php?username=".concat(user.username);
            String json = getPage(url);
            JSONObject data = new JSONObject(json);
            user.gender = data.getInt("gender");
            user.real_name = data.optString("realname");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return user;
    }

    /**
     * Network fetch on the XMPP executor, then addUser, so the stored contact carries the fetched
     * name and gender.
     */
    public void updateChatUserAndThenAdd(final ChatUser user){
        xmppThread.execute(new Runnable() {
            @Override
            public void run() {
                ChatUser u = updateChatUserFromHttp(user) ;
                addUser(u) ;
            }
        });
    }

    /**
     * Adds a contact or room everywhere at once. Non-room users go to the server roster through a
     * job that itself queues addToRoster, so the roster request runs two hops later on the XMPP
     * executor. The database insert and onUserAdded run on the database executor. friends_list is
     * updated at once on the caller's thread, and the contains check, which uses ChatUser.equals,
     * keeps a present user from being listed twice.
     */
    public void addUser(final ChatUser user){
        if(!user.isMUC()) {
            xmppThread.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        addToRoster(user.username, user.bare_jid);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }) ;
        }
        dbThread.execute(new Runnable() {
            @Override
            public void run() {
                chatsDb.addUser(user) ;
                xmppListener.onUserAdded(user);
            }
        });
        if(!friends_list.contains(user)) {
            friends_list.add(user);
        }
    }

    /**
     * Writes the user to the database and notifies the listener on the database executor. In
     * memory, the matching entry, found through indexOf and so through ChatUser.equals, is
     * replaced; the user is appended when nothing matches.
     */
    public void updateChatUser(final ChatUser user){
        dbThread.execute(new Runnable() {
            @Override
            public void run() {
                chatsDb.updateChatUser(user) ;
                xmppListener.onUserUpdated(user);
            }
        });
        int index = friends_list.indexOf(user) ;
        if(index == -1){
            friends_list.add(user);
        }else{
            friends_list.set(index, user);
        }
    }


    public void test(){
        PEPManager manager = new PEPManager(connection);
        manager.addPEPListener(new PEPListener() {
            @Override
            public void eventReceived(String s, PEPEvent pepEvent) {
            }
        });

    }

    /**
     * Moves the database row and every matching in-memory entry to the MUTED group, on the
     * database executor. The notification listener reads the in-memory group, so muting affects
     * notifications once this job has run.
     */
    public void muteUser(final String bareJid) {
        dbThread.execute(new Runnable() {
            @Override
            public void run() {
                chatsDb.setUserGroup(bareJid, ChatUser.UserGroups.MUTED) ;
                for(ChatUser u:friends_list){
                    if(u.bare_jid.equals(bareJid)){
                        u.setUserGroup(ChatUser.UserGroups.MUTED);
                    }
                }
            }
        });
    }

    /**
     * Reverses muteUser by moving the contact to the NORMAL group, also on the database executor.
     */
    public void unMuteUser(final String bareJid){
        dbThread.execute(new Runnable() {
            @Override
            public void run() {
                chatsDb.setUserGroup(bareJid, ChatUser.UserGroups.NORMAL) ;
                for(ChatUser u: friends_list){
                    if(u.bare_jid.equals(bareJid)){
                        u.setUserGroup(ChatUser.UserGroups.NORMAL);
                    }
                }
            }
        });
    }

    /**
     * Removes the contact first: any room is left, the roster subscription is cancelled and the
     * local rows are deleted. It then sends a block IQ naming the bare JID.
     */
    public void blockUser(final String bareJid){
        removeUser(bareJid);
        xmppThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BlockIQ block = new BlockIQ(BlockIQ.ELEMENTNAME_BLOCK);
                    block.addItem(bareJid);
                    connection.sendStanza(block);
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Asks the server for the block list. The answer arrives later through the BlockIQ listener,
     * which passes its items to onListBlockedUsers.
     */
    public void listBlockedUsers(){
        xmppThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BlockIQ block = new BlockIQ(BlockIQ.ELEMENTNAME_BLOCKLIST);
                    connection.sendStanza(block);
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends the unblock IQ, then re-adds the JID as a contact with a freshly fetched profile. The
     * fetch and addUser run only if the send did not throw.
     */
    public void unblockUser(final String bareJid){
        xmppThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BlockIQ block = new BlockIQ(BlockIQ.ELEMENTNAME_UNBLOCK);
                    block.addItem(bareJid);
                    connection.sendStanza(block);

                    ChatUser user = getChatUserFromJID(bareJid) ;
                    addUser(user) ;

                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Accepts full or bare JIDs. The first matching entry leaves friends_list at once on the
     * caller's thread. On the XMPP executor a room is left and a roster set removes the item with
     * an unsubscribe status. On the database executor the contact is deleted and onUserRemoved
     * fires.
     */
    public void removeUser(final String jid){
        final String bareJid = XmppStringUtils.parseBareJid(jid) ;
        int size = friends_list.size() ;
        int toRemoveIndex = -1 ;
        for(int i = 0; i < size ; i++){
            if(friends_list.get(i).bare_jid.equals(bareJid)){
                toRemoveIndex = i ;
                break ;
            }
        }
        if(toRemoveIndex > -1){
            ChatUser user = friends_list.remove(toRemoveIndex);
        }
        xmppThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // leaveRoom only queues another job, so the room is left after this roster
                    // update has been sent.
                    if(Utils.isFromMuc(bareJid)){
                        leaveRoom(bareJid);
                    }
                    RosterPacket p = new RosterPacket();
                    p.setType(IQ.Type.set);
                    RosterPacket.Item ritem = new RosterPacket.Item(bareJid, XmppStringUtils.parseLocalpart(bareJid));
                    ritem.setItemStatus(RosterPacket.ItemStatus.unsubscribe);
                    ritem.setItemType(RosterPacket.ItemType.remove);
                    p.addRosterItem(ritem);
                    // With no connection this call throws NullPointerException, which is caught
                    // and logged below in the same way as a disconnected send.
                    connection.sendStanza(p);
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                }catch(NullPointerException e){
                    e.printStackTrace();
                }
            }
        });
        dbThread.execute(new Runnable() {
            @Override
            public void run() {
                chatsDb.deleteUser(bareJid) ;
                xmppListener.onUserRemoved(bareJid);
            }
        });
    }

    /**
     * Wraps inviteUser in another XMPP job, so the invitation goes out after two hops on the XMPP
     * executor. inviteUser takes the user first and the room second.
     */
    public void inviteUserToRoom(final String room_name, final String user_jid){
        xmppThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    inviteUser(user_jid,room_name) ;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Joins a room once per session, on the XMPP executor. A null placeholder is stored before
     * joining to mark the room as in progress, so repeated calls skip it. A failed join removes
     * the key so a later call can try again, and tearing down the connection clears all keys.
     */
    public void joinMUCRoom(final ChatUser chatroom){
        Log.i("ChatService", "join muc room");

        xmppThread.execute(new Runnable() {
            @Override
            public void run() {
                try{
                    Log.i("ChatService", "joining room starts");
                    if(!joinedRooms.containsKey(chatroom.bare_jid)){
                        Log.i("ChatService", "does not have key");
                        joinedRooms.put(chatroom.bare_jid, null);
                        String user_nick = XmppStringUtils.parseLocalpart(self_jid);
                        MultiUserChat muc = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(chatroom.bare_jid);

                        // Only history since the last stored message is requested. If the last
                        // message is 90,000 ms old, the room is asked for 90 seconds of history. A
                        // room with no stored messages is joined without a history request, which
                        // leaves the amount to the server.
                        Long timestamp = chatsDb.getLastMessageTimeStamp(chatroom.bare_jid);

                        if(timestamp == null){
                            muc.join(user_nick);
                        }else{
                            DiscussionHistory discussion = new DiscussionHistory();
                            int seconds = (int)((System.currentTimeMillis() - timestamp)/1000L);
                            discussion.setSeconds(seconds);
                            // The join waits up to 5000 ms for the room's reply.
                            muc.join(user_nick, null, discussion, 5000L);
                        }

                        joinedRooms.put(chatroom.bare_jid, muc);

                        Log.i("ChatService", "adding muc:"+chatroom.bare_jid+": "+muc);
                        try{
                            // Failing to read the moderator list leaves the join in place. The
                            // flag is set only when a moderator's bare JID equals self_jid, and
                            // only on the object passed in.
                            List<Occupant> occupants = muc.getModerators() ;
                            for(Occupant moderator:occupants){
                                Log.i("ChatService", "moderators:"+moderator.getJid());
                                if(XmppStringUtils.parseBareJid(moderator.getJid()).equals(self_jid)){
                                    chatroom.setModerator(true);
                                    break;
                                }
                            }
                        }catch(XMPPException.XMPPErrorException error){
                            error.printStackTrace();
                        }
                    }
                }catch(XMPPException.XMPPErrorException error){
                    error.printStackTrace();
                    joinedRooms.remove(chatroom.bare_jid);
                }catch(Exception e){
                    e.printStackTrace();
                    joinedRooms.remove(chatroom.bare_jid);
                }
            }
        });
    }

    /**
     * Acts only on rooms in joinedRooms. A placeholder, or a room that is no longer joined, is
     * just removed. onRoomLeft fires even when leaving fails for lack of a connection; in that
     * case the key is kept.
     */
    public void leaveRoom(final String room){
        xmppThread.execute(new Runnable() {
            @Override
            public void run() {
                if(joinedRooms.containsKey(room)) {
                    try {
                        MultiUserChat chat = joinedRooms.get(room);
                        if(chat != null && chat.isJoined()){
                            chat.leave();
                        }
                        joinedRooms.remove(room);
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                    }
                    xmppListener.onRoomLeft(room);
                }
            }
        });
    }

    /**
     * Creates or joins the room named by roomUsername, using username as the nickname, configures
     * it and records it with the HTTP backend. The returned Future yields the backend's response
     * text, or null if any step throws. get() waits until the XMPP executor reaches this job.
     */
    public Future<String> createMUCRoom(final String roomUsername, final String roomTitle, final String roomDescription, final boolean isListed){
        return xmppThread.submit(new Callable<String>() {
            @Override
            public String call() {
                try {
                    String roomJid = Utils.fromRoomNameToJid(roomUsername) ;
                    MultiUserChat muc = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(roomJid);
                    muc.createOrJoin(username) ;
                    Form form = muc.getConfigurationForm();

                    Form submitForm = form.createAnswerForm();
                    List<FormField> fields = form.getFields();
                    // This loop only logs the configurable field names; the answers below are set
                    // in every case.
                    for (FormField field : fields) {
                        if (!FormField.Type.hidden.equals(field.getType()) && field.getVariable() != null) {
                            Utils.log("ChatService","setting:"+field.getVariable());
                        }
                    }
                    // The room is made persistent, open to non-members, public and unmoderated,
                    // with the given title and description.
                    submitForm.setAnswer("muc#roomconfig_roomname", roomTitle);
                    submitForm.setAnswer("muc#roomconfig_roomdesc", roomDescription);
                    submitForm.setAnswer("muc#roomconfig_persistentroom", true);
                    submitForm.setAnswer("muc#roomconfig_membersonly", false);
                    submitForm.setAnswer("muc#roomconfig_publicroom",true);
                    submitForm.setAnswer("muc#roomconfig_moderatedroom",false);
                    muc.sendConfigurationForm(submitForm);

                    // isListed fills both listRoom and isPublic, while the XMPP room itself is
                    // made public in every case.
                    RequestBody requestBody = new FormEncodingBuilder().add("listRoom",String.valueOf(isListed))
                            .add("title", roomTitle).add("description",roomDescription)
                            .add("jid", roomJid).add("owner",self_jid).add("isPublic",String.valueOf(isListed)).build();
                    Log.i("ChatService", "creating room:" + roomTitle + ":" + roomDescription);
                    Request request = new Request.
                            Builder().url("http://chatservice.example/xmpp/v2/muc_save_room.php").post(requestBody).build();
                    String ret = Constants.getClient(ChatClientService.this).newCall(request).execute().body().string();
                    Utils.log("ChatService", ret) ;
                    return ret ;
                } catch (SmackException.NoResponseException e) {
                    e.printStackTrace();
                } catch (XMPPException.XMPPErrorException e) {
                    e.printStackTrace();
                } catch (SmackException e) {
                    e.printStackTrace();
                } catch(Exception e){
                    e.printStackTrace();
                }
                return null ;
            }
        });
    }

    /**
     * Only rooms with a joined MultiUserChat in joinedRooms can be destroyed. The Future yields
     * false for unknown or still-joining rooms and for server or connection errors, and true once
     * the server has accepted the request.
     */
    public Future<Boolean> destroyRoom(final String roomname){
        return xmppThread.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                try {
                    MultiUserChat muc = joinedRooms.get(roomname) ;
                    if (muc == null) return false ;
                    muc.destroy(null, null);
                } catch (SmackException.NoResponseException | XMPPException.XMPPErrorException | SmackException.NotConnectedException e) {
                    e.printStackTrace();
                    return false ;
                }
                return true ;
            }
        });
    }

    /**
     * Pool of two threads for uploads, separate from the XMPP executor, so uploads do not hold up
     * messaging and at most two run at once.
     */
    ExecutorService file_upload =  Executors.newFixedThreadPool(2);

    /**
     * Stores the message with the file-uploading status, then uploads it on the upload pool and
     * reports progress to the listener. On success the uploaded URL goes into the message body,
     * and sendChatMessage sends it without a second row because the status is still
     * file-uploading. A null URL marks the row as an error.
     */
    public void sendFile(final ChatMessage msg){
        if(msg.message.getFrom() == null) msg.message.setFrom(self_jid);

        dbThread.execute(new Runnable() {
            @Override
            public void run() {
                msg.setMessageStatusFileUploading();
                msg.updateDate();

                // The insert on the database executor and the upload start independently; the
                // upload does not wait for this row.
                msg.databaseId = chatsDb.addMessage(msg);
                xmppListener.onChatMessageSending(msg);
            }
        });

        file_upload.execute(new Runnable() {
            @Override
            public void run() {
                String uploadedUrl = HttpHelper.getInstance(ChatClientService.this)
                        .sendFile(msg.message.getFrom(), msg.message.getTo(), msg.
                                getFile(null), new CountingRequestBody.RequestProgressCallback() {
                            @Override
                            public void onRequestProgress(final long written, final long total) {
                                xmppListener.onChatMessageUploadProgress(msg, total, written);
                            }
                        });
                Utils.log("ChatService", "uploaded url:" + uploadedUrl);
                if (uploadedUrl != null) {
                    msg.setHttpUrl(uploadedUrl);
                    // This body update runs on the upload thread, not on the database executor.
                    chatsDb.updateMessageBody(msg);
                    sendChatMessage(msg, true);
                } else {
                    dbThread.execute(new Runnable() {
                        @Override
                        public void run() {
                            msg.setMessageStatusError();
                            chatsDb.updateMessageStatus(msg);
                            xmppListener.onChatMessageFailed(msg);
                        }
                    });
                }
            }
        });
    }

    /**
     * Presence and last-activity cache keyed by bare JID, with each entry dropped 60 seconds after
     * it is stored. Values are 0 for a contact seen available, -1 for a failed lookup, the
     * occupant count for rooms, and the backend's last-active number for other contacts.
     */
    Map<String, Long> lastActivity = ExpiringMap.builder().expirationPolicy(ExpiringMap.ExpirationPolicy.CREATED).
            expiration(60, TimeUnit.SECONDS).build();


    /**
     * Returns the cached value when there is one. Otherwise it returns -1 at once and queues a
     * lookup on the XMPP executor; when that lookup stores a value, the listener gets
     * onUserPresenceChanged for the JID and callers can ask again. Without a connection nothing is
     * fetched, and every call returns -1.
     */
    public Long getLastActivity(final String bareJid){
        Long l ;
        if(lastActivity.containsKey(bareJid)){
            l = lastActivity.get(bareJid) ;
        }else {
            l = -1L;
            xmppThread.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (connection != null) {
                            if (Utils.isFromMuc(bareJid)) {
                                try {
                                    // For rooms, the occupant count from the room info is stored
                                    // in place of a time.
                                    RoomInfo roomInfo = MultiUserChatManager.getInstanceFor(connection).getRoomInfo(bareJid);
                                    lastActivity.put(bareJid, (long) roomInfo.getOccupantsCount());
                                    xmppListener.onUserPresenceChanged(bareJid);
                                } catch (SmackException.NoResponseException | XMPPException.XMPPErrorException | SmackException.NotConnectedException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    // For contacts, the endpoint's body must be a plain number.
                                    // Anything else throws NumberFormatException, which the catch
                                    // below only logs, so nothing is cached and the next call
                                    // retries.
                                    long lastActive = Long.valueOf(Constants.getClient(getApplicationContext()).
                                            newCall(new Request.Builder().
                                                    url("http://chatservice.example/xmpp/v2/last_active.php?u=" + XmppStringUtils.parseLocalpart(bareJid)).
                                                    build()).
                                            execute().body().string());
                                    lastActivity.put(bareJid, lastActive);
                                    xmppListener.onUserPresenceChanged(bareJid);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Reached by exceptions that the room branch does not catch. Caching -1
                        // stops repeated lookups for up to 60 seconds.
                        lastActivity.put(bareJid, -1L);
                        e.printStackTrace();
                    }
                }
            });
        }
        return l ;
    }

    /**
     * True only when the cached value is exactly 0, as stored by presenceUpdated for an available
     * presence. A missing or expired entry counts as offline.
     */
    public boolean isOnline(String bareJid){
        return (lastActivity.containsKey(bareJid)) ? lastActivity.get(bareJid) == 0L : false ;
    }

    /**
     * Returns the live list rather than a copy; it is the same object that getContacts returns.
     */
    public ArrayList<ChatUser> getFriendsList(){
        return friends_list ;
    }

    /**
     * Kicks by room nickname, in a room already joined through joinMUCRoom, on the XMPP executor.
     */
    public void kickParticipant(final String roomname, final String userNick){
        xmppThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    MultiUserChat muc = joinedRooms.get(roomname) ;
                    muc.kickParticipant(userNick, null);
                } catch (XMPPException.XMPPErrorException | SmackException.NoResponseException | SmackException.NotConnectedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Deletes every stored message for the JID after any database jobs queued earlier have run.
     */
    public void runOnDatabaseThread_DeleteAllMsgs(final String bareJid){
        dbThread.execute(new Runnable() {
            @Override
            public void run() {
                chatsDb.deleteAllMessagesForUser(bareJid) ;
            }
        });
    }

    /**
     * Marks the chat as open in the database. doConnect rejoins only rooms whose entries are open.
     */
    public void runOnDatabaseThread_OpenChat(final String bareJid){
        dbThread.execute(new Runnable() {
            @Override
            public void run() {
                chatsDb.openUserChat(bareJid) ;
            }
        });
    }

    /**
     * Deletes one stored message, in order with other database jobs.
     */
    public void runOnDatabaseThread_DeleteMessage(final ChatMessage msg){
        dbThread.execute(new Runnable() {
            @Override
            public void run() {
                chatsDb.deleteMessage(msg) ;
            }
        });
    }

    /**
     * Marks every chat closed in the database, in order with other database jobs.
     */
    public void runOnDatabaseThread_CloseAllChats(){
        dbThread.execute(new Runnable() {
            @Override
            public void run() {
                chatsDb.closeAllChats() ;
            }
        });
    }

    /**
     * Marks one chat closed in the database, in order with other database jobs.
     */
    public void runOnDatabaseThread_CloseChat(final String bareJid){
        dbThread.execute(new Runnable() {
            @Override
            public void run() {
                chatsDb.closeUserChat(bareJid) ;
            }
        });
    }

    /**
     * Makes the same database call as runOnDatabaseThread_DeleteAllMsgs.
     */
    public void runOnDatabaseThread_ClearConversation(final String bareJid){
        dbThread.execute(new Runnable() {
            @Override
            public void run() {
                chatsDb.deleteAllMessagesForUser(bareJid) ;
            }
        });
    }

    /**
     * Reads the contact list from the database on its executor. The Future completes after the
     * jobs queued before it, so get() sees their writes.
     */
    public Future<ArrayList<ChatUser>> runOnDatabaseThread_getChatUsers(){
        return dbThread.submit(new Callable<ArrayList<ChatUser>>() {
            @Override
            public ArrayList<ChatUser> call() {
                return chatsDb.getChatUsers() ;
            }
        }) ;
    }

    public void sendHeadLineMessage(String msg){
        Message m = new Message() ;
        m.setBody(msg);
        m.setType(Message.Type.headline);
    }

    public boolean isMessageHidden(String jid){
        return false ;
    }
}
