/*
 * Runs a local-network chat session from one shared instance that holds contacts loaded from the
 * database, group chats and the peers currently seen on the network, and reports changes to
 * registered listeners through a Handler. connect must run first: it reads the Wi-Fi DHCP address,
 * starts a UDP SendBroadcast on port 6001 and a WaitConnect on port 6000, then repeats a
 * keep-alive broadcast every 20 seconds and a reachability probe every 40 seconds. Keep-alives
 * arriving in onReceiveData fill userInfoList with each peer's address. sendMessage, connectUser
 * and acceptFriendRequest look up that address to send JSON to port 6000, and onMessageReceived
 * handles the message, friend-request and accept packets.
 */
package com.dalvirel.service;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.dalvirel.controller.NotiManager;
import com.dalvirel.database.DatabaseUtil;
import com.dalvirel.model.AppSession;
import com.dalvirel.model.ChatGroup;
import com.dalvirel.model.ChatMessage;
import com.dalvirel.model.Contact;
import com.dalvirel.model.User;
import com.dalvirel.ping2buzz.MainActivity;
import com.dalvirel.ping2buzz.NotificationReceiver;
import com.dalvirel.util.MyLog;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OldHereChatService implements MessageInterface, BroadcastInterface{

  /**
   * Delay in milliseconds between Discovery rounds; 40000 ms is 40 seconds, twice the keep-alive
   * interval.
   */
  private static final long TIME_TO_CHECK_CONNECTED = 40000;
  /**
   * Delay in milliseconds between repeated keep-alive broadcasts, 20 seconds.
   */
  private static final long TIME_TO_KEEP_ALIVE = 20000;

  /**
   * Values of the PARAM_TYPE field: keep-alive packets travel by UDP broadcast, and the other
   * three are sent to a single peer's address.
   */
  private static final String TYPE_KEEP_ALIVE = "keep-alive";
  private static final String TYPE_MAKE_FRIEND = "request_friend";
  private static final String TYPE_ACCEPT_FRIEND = "accept_friend";
  private static final String TYPE_MESSAGE = "message";
  /**
   * JSON keys used in packets built here; accept packets also carry a boolean "accept" key.
   */
  public static final String PARAM_TYPE = "type";
  public static final String PARAM_DATA = "data";
  public static final String PARAM_SENDER_ID = "senderID";
  /**
   * UDP port used for keep-alive broadcasts; direct sends and Discovery probes use the literal
   * port 6000 instead.
   */
  private static final int MESSENGER_PORT_NUMBER = 6001;

  /**
   * Created on the first getInstance call and shared from then on.
   */
  static OldHereChatService instance = null;
  /**
   * Peers heard from on the network, keyed by user id; keep-alives add entries and Discovery
   * removes them from its own thread, and Hashtable synchronizes each single call.
   */
  Hashtable<String, UserInfo> userInfoList = new Hashtable<String, OldHereChatService.UserInfo>();
  /**
   * Group chats keyed by group item id; cleared and refilled by init.
   */
  Hashtable<String, ChatGroup> chatGroups = new Hashtable<String, ChatGroup>();;

  /**
   * In-memory contact list; every lookup in this class matches contact ids ignoring case.
   */
  List<Contact> contacts = new ArrayList<Contact>();
  /**
   * Latest keep-alive packet built by sendMyInfo, which updateUserList rebroadcasts when a new
   * peer appears.
   */
  JSONObject keepAliveData;

  /**
   * Subnet broadcast address computed in connect from the DHCP address and netmask.
   */
  int broadcastAddr;
  /**
   * Bound to the looper of the thread that creates the instance; every listener callback is posted
   * through it.
   */
  Handler handler = new Handler();
  SendBroadcast revealSocket;
  WaitConnect sendMessage;
  /**
   * Own user id, set in connect and used to skip this device's own entries.
   */
  String userId;
  Context mContext;

  List<HereChatListener> hereChatListeners  = new ArrayList<HereChatListener>();
  /**
   * Raw DHCP IPv4 address; zero means Wi-Fi has no address.
   */
  int ip;

  public static OldHereChatService getInstance(){
    if (instance == null){
      instance = new OldHereChatService();
    }
    return instance;
  }

  public void addListener(HereChatListener chatListener){
    hereChatListeners.add(chatListener);
  }
  /**
   * Reloads contacts from the database and indexes each type-0 contact, whose detail is cast to
   * ChatGroup, into chatGroups; it clears userInfoList, so peers must be rediscovered after every
   * call.
   */
  public void init() {
    userInfoList.clear();
    chatGroups.clear();
    contacts.clear();
    List<Contact> lstContact = DatabaseUtil.loadAllContact(mContext);
    contacts.addAll(lstContact);
    for (Contact contact : contacts) {
        if (contact.getType() == 0) {
          ChatGroup group = (ChatGroup) contact.getDetail();
          
          if(!chatGroups.contains(group.getItemId())) {
            chatGroups.put(group.getItemId(), group);
          }
          group.isJoin();
        
      }
    }

  }

  /**
   * Must run before the sending and receiving methods, because it sets mContext and userId, which
   * they read.
   */
  public void connect(Context context) {
    mContext = context;
    userId = AppSession.getInstance().getUser().getUserID();
    init();
    // A freshly built ChatGroup is registered and passed to updateNewGroup so it appears in
    // contacts after every connect.
    ChatGroup everyGroup = new ChatGroup();
    if (!chatGroups.contains(everyGroup.getItemId())) {
      chatGroups.put(everyGroup.getItemId(), everyGroup);
    }
    updateNewGroup(everyGroup);
    WifiManager wifiMgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
    DhcpInfo dhcpInfo = wifiMgr.getDhcpInfo();
    ip = dhcpInfo.ipAddress;
    int mask = dhcpInfo.netmask;
    // With no Wi-Fi address, neither socket is started and no repeating tasks are posted; the user
    // sees a notification instead.
    if (ip == 0) {
      NotiManager.getInstance().showNotification("No connetion",
              mContext);
      disconnect(context);
    } else {
      broadcastAddr = ip | (~mask);
      revealSocket = new SendBroadcast(MESSENGER_PORT_NUMBER, this);
      revealSocket.start();
      sendMessage = new WaitConnect(6000, this,mContext);
      sendMessage.start();
      // Announces this device at once instead of only after the first 20-second delay.
      sendMyInfo();
      // The runnable reposts itself, so keep-alives repeat every TIME_TO_KEEP_ALIVE for as long as
      // this Handler's looper runs.
      final Handler handler = new Handler();
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          sendMyInfo();
          handler.postDelayed(this, TIME_TO_KEEP_ALIVE);
        }
      }, TIME_TO_KEEP_ALIVE);

      // Each round starts a new Discovery thread, so blocking socket connects stay off the
      // Handler's thread.
      final Handler discoverHandler = new Handler();
      discoverHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          new Discovery().start();
          discoverHandler.postDelayed(this, TIME_TO_CHECK_CONNECTED);
        }
      }, TIME_TO_CHECK_CONNECTED);
    }
  }

  /**
   * Builds the keep-alive from the session user's toString and broadcasts it; receivers parse that
   * data field with Gson as a User in onReceiveData. Before connect creates revealSocket, only the
   * packet is stored.
   */
  public void sendMyInfo() {
    keepAliveData = new JSONObject();
    try {
      keepAliveData.put(PARAM_TYPE, TYPE_KEEP_ALIVE);
      keepAliveData.put(PARAM_DATA, AppSession.getInstance().getUser().toString());
    } catch (JSONException e) {
      MyLog.p(e);
    }
    if(revealSocket != null) {
      revealSocket.sendMessage(keepAliveData);
    }
  }
  /**
   * Posts to the Handler so listeners are called on its thread, also when the call comes from the
   * Discovery thread.
   */
  void updateUsersList() {
    handler.post(new Runnable() {

      @Override
      public void run() {
        for (HereChatListener listener : hereChatListeners){
          listener.onListUsersChanged();
        }
      }
    });
  }

  /**
   * The count excludes this device, because onReceiveData never stores the own user id.
   */
  public int getConnectedPeople() {
    return userInfoList.keySet().size();
  }

  /**
   * Stops both network components when they exist; exceptions thrown while stopping are swallowed.
   */
  public void disconnect(Context context) {
    try {
      if (sendMessage != null) {
        sendMessage.stop();
      }
      if (revealSocket != null) {
        revealSocket.stop();
      }
    } catch (Exception ex) {
      // never should throw exception here
    }
  }

  /**
   * The three type checks run one after another, so a packet is handled by whichever block matches
   * its type; JSON errors are logged, other exceptions propagate to the caller.
   */
  @Override
  public void onMessageReceived(JSONObject data, String from) {
    try {
      MyLog.d("onMessageReceived",data.toString());
      String type = data.getString(PARAM_TYPE);
      Gson gson = new Gson();
      if (TYPE_MESSAGE.equals(type)) {
        final ChatMessage message = gson.fromJson(data.getString(PARAM_DATA), ChatMessage.class);
        // The local receive time replaces whatever time the sender set.
        message.setTime(Calendar.getInstance().getTime());
        // onReceive message
        Contact contact = null;
        for (final Contact item : contacts) {
          if (item.getContactID().equalsIgnoreCase(message.getToContact())) {
            contact = item;
            break;
          }else if(item.getContactID().equalsIgnoreCase(message.getSenderId()) && message.getToContact().equalsIgnoreCase(AppSession.getInstance().getUser().getUserID())){
            contact = item;
            break;
          }
        }

        // With no matching contact the message is still stored and delivered, and listeners
        // receive a null contact.
        if (contact != null) {
          contact.setLastMessage(message.getMessage());
          contact.setLastUpdate(Calendar.getInstance().getTime());
          contact.setUnRead(true);
          DatabaseUtil.updateContact(mContext, contact);
        }
        final Contact toContact = contact;

        // Storage, listener calls and the notification run on the Handler's thread, in that order.
        handler.post(new Runnable() {
          @Override
          public void run() {
            message.getSender().setMode(0);
            DatabaseUtil.addMessage(message, mContext);
            DatabaseUtil.updateUser(message.getSender(), mContext, 0);
            for (HereChatListener listener : hereChatListeners){
              listener.onNewMessageRecieve(message,toContact);
            }

            // A system notification is shown only while MainActivity reports being paused.
            if (MainActivity.getInstance().isPause()) {
              OldHereChatService.getInstance().createNewMessageNotificaion(message, toContact);
            }

          }
        });
      }
      // If the requester is already a contact, the request is taken as mutual and accepted at once
      // with a reply; otherwise a contact in state 1 is built only for listeners and is neither
      // added to contacts nor saved.
      if (TYPE_MAKE_FRIEND.equalsIgnoreCase(type)) {
        User user = gson.fromJson(data.getString(PARAM_DATA), User.class);
        Contact contact = null;
        for (Contact item : contacts) {
          if (item.getContactID().equalsIgnoreCase(user.getUserID())) {
            contact = item;
            break;
          }
        }
        if (contact != null) {
          contact.setUnRead(true);
          User friend = (User) contact.getDetail();
          friend.setAccepted(true);
          // State 2 is set on every accepting path in this class, and state 1 when a request is
          // sent or received but not yet answered.
          friend.setState(2);
          final Contact updateContact = contact;
          updateContact.setLastUpdate(Calendar.getInstance().getTime());
          handler.post(new Runnable() {
            @Override
            public void run() {
              DatabaseUtil.updateContact(mContext, updateContact);
              for (HereChatListener listener : hereChatListeners){
                  listener.onListUsersChanged();
              }
            }
          });

          // Saves the contact again, replies with an accept packet if the peer is still in
          // userInfoList, and notifies listeners once more.
          acceptFriendRequest(updateContact, true);
        } else {
          if (contact == null){
            contact = new Contact();
          }
          contact.setDetail(user);
          user.setState(1);
          contact.setType(1);
          contact.setUnRead(false);
          final Contact updateContact = contact;
          updateContact.setLastUpdate(Calendar.getInstance().getTime());
          handler.post(new Runnable() {
            @Override
            public void run() {
              for (HereChatListener listener : hereChatListeners){
                listener.onNewUserConnect(updateContact);
              }
            }
          });
        }
      }
      // Handles the answer to a request this user sent: "accept" true promotes the contact to
      // state 2, and false removes it from memory and the database; answers from users who are not
      // contacts are ignored, and a missing "accept" key throws JSONException, which is logged.
      if (TYPE_ACCEPT_FRIEND.equalsIgnoreCase(type)) {
        User user = gson.fromJson(data.getString(PARAM_DATA), User.class);
        Contact contact = null;
        for (Contact item : contacts) {
          if (item.getContactID().equalsIgnoreCase(user.getUserID())) {
            contact = item;
            break;
          }
        }
        boolean isAccept = data.getBoolean("accept");
        if (contact != null) {
          if (isAccept) {
            User contactUser = (User) contact.getDetail();
            contactUser.setAccepted(true);
            contactUser.setState(2);
            contact.setLastUpdate(Calendar.getInstance().getTime());
            DatabaseUtil.updateContact(mContext, contact);
          } else {
            contacts.remove(contact);
            DatabaseUtil.deleteContact(mContext, contact);
          }
          notifyContactsChanged(contact);
        }
      }
    } catch (JSONException e) {
      MyLog.p(e);
    }

  }

  /**
   * A first keep-alive from a user records its address and time, then rebroadcasts this device's
   * keep-alive so the newcomer learns about it without waiting 20 seconds; later keep-alives
   * refresh the time and copy the new user details into the stored User.
   */
  private void updateUserList(User newUser, String address) {
    if (!userInfoList.containsKey(newUser.getUserID())) {
      UserInfo userInfo = new UserInfo();
      userInfo.address = address;
      userInfo.lastKeepAlive = System.currentTimeMillis();
      userInfo.user = newUser;
      userInfoList.put(newUser.getUserID(), userInfo);
      if (revealSocket!= null && !newUser.getUserID().equals(userId)){
        revealSocket.sendMessage(keepAliveData);
      }
    } else {
      UserInfo userInfo = userInfoList.get(newUser.getUserID());
      userInfo.lastKeepAlive = System.currentTimeMillis();
      userInfo.user.copy(newUser);
    }
    UserInfo info = userInfoList.get(newUser.getUserID());
    
    updateUsersList();
  }

  public void removeContactGroup(ChatGroup group) {
    
  }

  /**
   * Finds the contact whose detail has the group's item id, ignoring case, and replaces its
   * detail, or appends a new contact; this updates memory only and saves nothing to the database.
   */
  public Contact updateNewGroup(ChatGroup group) {
    Contact contact = null;
    for (Contact item : contacts) {
      if (item.getDetail().getItemId().equalsIgnoreCase(group.getItemId())) {
        contact = item;
        break;
      }
    }
    if (contact == null) {
      contact = new Contact();
      contact.setDetail(group);
      contacts.add(contact);
    } else {
      contact.setDetail(group);
    }
    notifyContactsChanged(null);
    return contact;
  }

  /**
   * Called with UDP packets from SendBroadcast; only keep-alives are used, and this device's own
   * broadcasts are skipped by comparing user ids ignoring case.
   */
  @Override
  public void onReceiveData(JSONObject data, String from) {
    MyLog.d("on New Connection", data.toString());
    try {
      Gson gson = new Gson();
      String type = data.getString(PARAM_TYPE);
      if (TYPE_KEEP_ALIVE.equals(type)) {
        String dataString = data.getString(PARAM_DATA);
        User user = gson.fromJson(dataString, User.class);
        if (!user.getUserID().equalsIgnoreCase(userId)) {
          updateUserList(user, from);
        }
      } 
    } catch (JSONException e) {
      MyLog.p(e);
    }
  }

  public List<Contact> getContacts() {
    return contacts;
  }

  /**
   * Replaces the list reference, so later lookups and additions in this class use the new list.
   */
  public void setContacts(List<Contact> contacts) {
    this.contacts = contacts;
  }

  /**
   * A group message (type 0) is sent separately to each member currently in userInfoList, e.g. a
   * group of three with two visible members gives two sends; members not seen, and this device,
   * get no copy, and nothing is queued for later.
   */
  public void sendMessage(ChatMessage message, Contact contact) {
    Gson gson = new Gson();
    if (contact.getType() == 0) {
      message.setGroup(true);
      
      ChatGroup group = (ChatGroup) contact.getDetail();
      for (User rev : group.getUsers()) {
        
        UserInfo userInfo = userInfoList.get(rev.getUserID());
        if (userInfo != null) {
          String address = userInfo.address;
          try {
            JSONObject data = new JSONObject();
            data.put(PARAM_TYPE, TYPE_MESSAGE);
            data.put(PARAM_DATA, gson.toJson(message));
            new SendMessage(address, 6000, data, mContext).send();
          } catch (JSONException e) {
            MyLog.p(e);
          }
        }
      }
    } else {
      message.setGroup(false);
      User rev = (User) contact.getDetail();
      UserInfo userInfo = userInfoList.get(rev.getUserID());
      if (userInfo != null) {
        String address = userInfo.address;
        try {
          JSONObject data = new JSONObject();
          data.put(PARAM_TYPE, TYPE_MESSAGE);
          data.put(PARAM_DATA, gson.toJson(message));
          new SendMessage(address, 6000, data, mContext).send();
        } catch (JSONException e) {
          MyLog.p(e);
        }
      }
    }
  }

  /**
   * Joining is exclusive: every stored group contact is saved with join off, then the chosen one
   * is saved with join on, and a fresh keep-alive is broadcast.
   */
  public void joinGroup(Contact contactGroup) {
    if (contactGroup.getType() == 0) {
      AppSession.getInstance().getUser();
        List<Contact> dbContacts = DatabaseUtil.loadAllContact(mContext);
        for (Contact contact : dbContacts) {
          if (contact.getType() == 0) {
            ChatGroup chatGroup = (ChatGroup) contact.getDetail();
            chatGroup.setJoin(false);
            DatabaseUtil.updateContact(mContext, contact);
          } 
        }
      ((ChatGroup) contactGroup.getDetail()).setJoin(true);
      DatabaseUtil.updateContact(mContext, contactGroup);
      sendMyInfo();
    } 
  }

  /**
   * Does nothing unless the user has been seen on the network. If a contact exists and the user's
   * recorded request sender is someone else, the other side asked first, so the request is
   * accepted; otherwise this user becomes the requester: senderBuzz is set to the own id, the
   * contact is saved in state 1 and a request packet is sent.
   */
  public void connectUser(User user) {
    UserInfo userInfo = userInfoList.get(user.getUserID());
    if (userInfo != null) {
      Contact contact = null;
      for (Contact item : contacts) {
        if (item.getContactID().equalsIgnoreCase(user.getUserID())) {
          contact = item;
          break;
        }
      }
      
      if (contact != null && !AppSession.getInstance().getUser().getUserID().equalsIgnoreCase(user.getSenderBuzz())) {
        MyLog.d("Here Chat Service","connectUser: this user requqested you before");
        user.setAccepted(true);
        user.setState(2);
        contact.setLastUpdate(Calendar.getInstance().getTime());
        DatabaseUtil.updateContact(mContext, contact);
        acceptFriendRequest(contact, true);
      } else {
        user.setSenderBuzz(AppSession.getInstance().getUser().getUserID());
        if (contact == null) {
          contact = new Contact();
          contacts.add(contact);
        }
        contact.setDetail(user);
        user.setState(1);
        contact.setType(1);
        contact.setUnRead(false);

        DatabaseUtil.updateContact(mContext, contact);
        JSONObject jsonObject  = new JSONObject();
        Gson gson = new Gson();
        try {
          jsonObject.put(PARAM_TYPE, TYPE_MAKE_FRIEND);
          jsonObject.put(PARAM_DATA, gson.toJson(AppSession.getInstance().getUser()));
          // Send errors are swallowed, so the contact stays in state 1 even when the packet never
          // left.
          new SendMessage(userInfo.address, 6000, jsonObject, mContext).send();
        }catch (Exception ex){

        }
      }
      notifyContactsChanged(contact);
    }

  }

  public void removeListener(HereChatListener lst){
    hereChatListeners.remove(lst);
  }

  /**
   * Listeners get only the general list-changed callback on the Handler's thread.
   */
  public void notifyContactsChanged(Contact contact) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        for (HereChatListener listener  : hereChatListeners){
          listener.onListUsersChanged();
        }
      }
    });
  }

  /**
   * Updates local state first (save on accept, remove and delete on refusal), then replies to the
   * peer only if it is in userInfoList; the reply carries the session user and the accept flag,
   * which the TYPE_ACCEPT_FRIEND branch reads on the other device.
   */
  public void acceptFriendRequest(Contact contact, boolean isAccept) {
    // Looked up before any change; the detail is cast to User, so only user contacts (type 1) are
    // valid here.
    UserInfo userInfo = userInfoList.get(((User) contact.getDetail()).getUserID());
    contact.setLastUpdate(Calendar.getInstance().getTime());
    if (isAccept) {
      User user = (User) contact.getDetail();
      user.setAccepted(true);
      user.setState(2);
      if (!contacts.contains(contact)) {
        contacts.add(contact);
      }
      DatabaseUtil.updateContact(mContext, contact);
    } else {
      if (contacts.contains(contact)) {
        contacts.remove(contact);
      }
      DatabaseUtil.deleteContact(mContext, contact);
    }
    if (userInfo != null) {
      Gson gson = new Gson();
      try {
        JSONObject data = new JSONObject();
        data.put(PARAM_TYPE, TYPE_ACCEPT_FRIEND);
        data.put("accept", isAccept);
        data.put(PARAM_DATA, gson.toJson(AppSession.getInstance().getUser()));
        new SendMessage(userInfo.address, 6000, data, mContext).send();
      } catch (Exception ex) {
        // never show exception here
      }
    }

    notifyContactsChanged(contact);
  }

  public void createNewRequestNotificaion(Contact contact) {

  }

  /**
   * Returns the first contact whose id matches the user id ignoring case, or null.
   */
  public Contact findContactByUser(User user) {
    for (Contact item : contacts) {
      if (item.getContactID().equalsIgnoreCase(user.getUserID())) {
        return item;
      }
    }

    return null;
  }

  /**
   * One peer seen on the network: address is the sender host string from the UDP packet and
   * becomes the target of direct sends.
   */
  class UserInfo {
    String address;
    User user;
    long lastKeepAlive;
  }


  /**
   * Shows a system notification with the sender's name and message text.
   */
  public void createNewMessageNotificaion(ChatMessage message, Contact contact){
    MyLog.d("createNewMessageNotificaion", "create new notification");
    NotificationReceiver.createMessageNotifications(mContext, message.getSender().getName(), message.getMessage(), true);
  }
 
  /**
   * Probes every known peer except this device by opening a TCP connection to port 6000 and
   * writing four bytes; any IOException marks the peer gone. Iterating over a copied entry list
   * lets keep-alives change userInfoList during the probe, and removals happen only after the
   * loop.
   */
  private class Discovery implements Runnable {
    public void start() {
      new Thread(this).start();
    }

    @Override
    public void run() {
      Iterator<Map.Entry<String, UserInfo>> iterable = new ArrayList<Map.Entry<String, UserInfo>>(userInfoList.entrySet()).iterator();
      ArrayList<String> disconnect = new ArrayList<String>();
      while (iterable.hasNext()) {
        Map.Entry<String, UserInfo> userInfo = iterable.next();
        if (!userInfo.getKey().equals(userId)) {
          MyLog.e("System.out", "Start discover " + userInfoList.keySet().size());
          // Try-with-resources closes the socket even when the connect or write fails.
          try (Socket socket = new Socket(InetAddress.getByName(userInfo.getValue().address), 6000)) {
            OutputStream stream = socket.getOutputStream();
            ByteBuffer byteBuffer = ByteBuffer.allocate(4);

            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            // Writes the int 0, which is four zero bytes in either byte order.
            byteBuffer.putInt(0);
            stream.write(byteBuffer.array());
            socket.close();
          } catch (IOException e) {
            disconnect.add(userInfo.getKey());
            MyLog.p(e);
            MyLog.e("System.out", "Connect failure");
          }
        }
      }
      for (String connect : disconnect) {
        UserInfo info = userInfoList.get(connect);
        userInfoList.remove(connect);
      }
      // Listeners are told once per round, and only when at least one peer was removed.
      if (disconnect != null && disconnect.size() > 0) {
        updateUsersList();
      }
    }
  }

  /**
   * Every callback here is posted through the service's Handler, so implementations run on that
   * Handler's thread.
   */
  public interface HereChatListener {
    public void onListUsersChanged();
    public void onNewUserConnect(Contact contact);
    public void onNewMessageRecieve(ChatMessage message, Contact toContact);
  }

}
