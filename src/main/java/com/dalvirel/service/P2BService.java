/*
 * Holds one process-wide P2BService that owns the active ChatService. init stores the context,
 * connect stops the current service and the HereChatService before starting a NearbyChatService
 * for TYPE_NEARBY, and the nearby-mode flag lives in a boolean preference.
 */
package com.dalvirel.service;

import android.content.Context;

import com.dalvirel.util.Utils;

public class P2BService {
  /**
   * Preference key for nearby mode; isNearbyMode reads it as true when it was never saved.
   */
  public static final String IS_NEARBY_MODE = "is_nearby_mode";
  public static final int DISCOVER_FINISHED = 101;

  public static final int TYPE_HERE = 0;
  public static final int TYPE_NEARBY = 1;
  public static final String TAG = "PBService";
  Context mContext;
  ChatService chatService;

  // app-wide knowledge of instance of this class
  public static P2BService instance = new P2BService();

  /**
   * The static field creates the single instance when the class loads.
   */
  protected P2BService() {
    // nothing
  }

  public void init(Context _context) {
    mContext = _context;
  }

  public static P2BService getInstance() {
    return instance;
  }
 

  /**
   * Starts the new service with the context stored by init, not the argument, so init must run
   * first; other types only disconnect, and chatService keeps its earlier reference.
   */
  public void connect(Context context, int type, boolean getNearPings) {
    disconnect(context);
    HereChatService.getInstance().disconnect(context);
    if (type == TYPE_NEARBY) {
      chatService = new NearbyChatService();
      chatService.connect(mContext, getNearPings);
    }
  }

  /**
   * The extra arguments are not passed on.
   */
  public void connect(Context context, int type, boolean isHotReveal, String fbID, boolean getNearPings) {
    connect(context, type, getNearPings);
  }
  public ChatService getChatService() {
    return chatService;
  }

  public void setChatService(ChatService chatService) {
    this.chatService = chatService;
  }

  public void disconnect(Context context) {
    if (chatService != null) {
      chatService.disconnect(context);
    }
  }

  /**
   * is nearby
   */
  public boolean isNearbyMode() {
    return Utils.getInstance().getPreferenceBoolean(IS_NEARBY_MODE, mContext , true);
  }

  /**
   * switch mode
   */
  public void switchMode(boolean isNearby) {
    Utils.getInstance().savePreferenceBoolean(IS_NEARBY_MODE, mContext, isNearby);
  }
}
