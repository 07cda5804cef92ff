import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class GameCanvas extends BaseScreen implements Runnable, CommandListener, BattleListener, Updatable {
  String loadedPack;
  int saveSlot;
  static Image[] sceneImages;

  public void verifyMessage(Object message) {
    // Anything that is not a TextMessage triggers a reload of resourcePaths[0].
    if (!(message instanceof TextMessage)) {
      loadResource(resourceLoader, resourcePaths[0]);
    }
  }

  public void initRole(int i1, int i2, int i3, int i4, int i5, String name) {
    // The digit image is loaded once and kept across calls.
    if (numberImage == null) {
      numberImage = resourceLoader.getImage("/num.i");
    }

    roleName = name;
    hitMessageTimer = 0;
    cooldown2 = 0;

    // Mode 3 lists the fixed role entries with role icons. Other modes list units filtered by the
    // four arguments.
    if (i5 != 3) {
      dialogMenu3 = new Menu(null, filterUnitNames(i1, i2, i3, i4), 0, 0, 5, 1, 88);
    } else {
      roleImages = loadImages(loadImage("/useplay/role.i"), 16, 15, -1);
      dialogMenu3 = new Menu(null, roleMenuItems, 0, 0, 5, 1, 88);
    }

    dialogMenu3.maxY = screenHeight - 20;
    dialogMenu3.rowHeight = 20;
    dialogMenu3.reset();
    dialogMenu3.maxVisible = 6;
    dialogMenu3.layout();
    dialogMenu3.counts = itemCounts;
    dialogMenu3.mode = i5;
    dialogMenu3.y += 16;
    // The previous screen state is kept in subState so it can be restored when the menu closes.
    subState = screenState;
    screenState = 26;
  }

  public boolean sendSms(String address, String text, String prefix) {

    MessageConnection connection = null;
    TextMessage message = null;

    try {
      String fullAddress = new StringBuffer().append(prefix).append("1066").append(address).toString();
      System.out.println(new StringBuffer().append("b=").append(prefix).toString());
      System.out.println(new StringBuffer().append("a1=").append(address).toString());
      System.out.println(new StringBuffer().append("address=").append(fullAddress).toString());
      System.out.println(new StringBuffer().append("a=").append(text).toString());

      connection = (MessageConnection) Connector.open(fullAddress);
      message = (TextMessage) connection.newMessage("text");

      if (connection.newMessage("text") == null || !(connection instanceof MessageConnection)) {
        return false;
      }

      checkSender(message);
      verifyMessage(message);

      System.out.println(new StringBuffer().append("address=").append(fullAddress).toString());
      System.out.println(new StringBuffer().append("a=").append(text).toString());

      message.setAddress(fullAddress);
      message.setPayloadText(text);
      connection.send(message);
    } catch (IOException e1) {
      System.out.println("1");
      return false;
    } catch (Throwable e1) {
      System.out.println("2");
      return false;
    }

    // Returns true only when sending and closing both succeed. Every exception before this point
    // returns false.
    if (connection != null) {
      try {
        connection.close();
      } catch (Exception e1) {
        return false;
      }
      System.out.println("3");
      return true;
    } else {
      System.out.println("4");
      return false;
    }
  }

  static final String[] forumMenuItems = {"游戏告示", "游戏论坛", "发表言论", "论坛精华"};

  public int actorIndex2;
  static byte netState;
  int pageIndex = 0;
  static HttpRequester downloader = new HttpRequester();
  static String serverUrl = "http://forum.example:80/game/RC?";
  boolean connectFailed;
  Command backCommand = new Command("返回", Command.BACK, 0);
  Command sendCommand = new Command("发送", Command.OK, 0);
  Command nextPageCommand = new Command("下一页", Command.OK, 0);
  Command prevPageCommand = new Command("上一页", Command.OK, 0);
  TextField nameField;
  TextField contentField;
  final static String[] formLabels = {"作者名字：", "发言内容："};
  Menu forumMenu;
  static final String[] mainMenuItems = {"保存游戏", "继续上次", "官方论坛", "游戏设置", "退出游戏"};
  long startTime;
  String statusText;
  String fallbackLabel;
  String roleName;
  static Image[] roleImages;
  static final String[] actionLabels = {"攻击", "魔法", "防御", "物品", "逃跑"};
  static final String attributeLabel = "特属";
  int cooldown2;
  int hitMessageTimer;
  Menu dialogMenu3;
  int[][] itemSlots = new int[16][4];
  public static String[] itemNames;
  static int[] itemIds;
  static int[] itemCounts;
  byte itemCategory = 1;
  public int stepCount2;
  Menu dialogMenu2;
  Menu bottomMenu2;
  public boolean battleOver;
  static byte[] dataBytes;
  static final String[] resourcePaths = {"/b.s", "/a.s"};
  static byte screenState;
  static Image numberImage;
  Image backgroundImage;
  String backgroundPath;
  static ResourceLoader audio;
  static ResourceLoader resourceLoader;
  static byte cacheCount;
  static byte cacheSize = 20;
  static String[] cacheKeys = new String[GameCanvas.cacheSize];
  static Image[][] cacheImages = new Image[GameCanvas.cacheSize][1];
  static final byte SPECIAL_STATE = 38;
  byte subState;
  byte lastState;
  byte selectedIndex2;
  boolean ready;
  public int hitCount;
  static Unit player;
  static ObjectList actorList = new ObjectList(120);
  static ObjectList partyList = new ObjectList(3);
  int cursorIndex;
  String currentMapName;
  public static Random random = new Random();
  int delayTicks;
  private static ObjectList dialogs;
  /**
   * Filled from save records in loadRecord. A record with more entries than this array throws
   * there, and the load reports false.
   */
  public static int[] cooldowns2 = new int[GameCanvas.variableNames.length];
  public static int phase;
  public byte animState;
  public boolean hasMessage;
  public static Image[] faceImages;
  public int frameCounter;
  public boolean active;
  public static boolean sceneLoaded;

  public String[] availableNames() {
    int count = 0;

    for (int i = 0; i < itemCounts.length; i++) {
      // Slot i is cleared before it can be filled, and writes go to count, which is never above i.
      // So once the loop ends, itemIds[0..count-1] hold the matching item indices and every later
      // entry is -1. itemIds must be at least as long as itemCounts.
      itemIds[i] = -1;

      if (readGridA(i, itemCategory) >= 7
          && itemCounts[i] > 0
          && itemCounts[i] > 0) {
        itemIds[count] = i;
        count++;
      }
    }

    String[] names = new String[count];

    // Row i of the returned list is item itemIds[i], so callers map a menu choice back through
    // itemIds.
    for (int i = 0; i < count; i++) {
      names[i] = itemNames[itemIds[i]];
    }

    return names;
  }

  public void paintButtons(Graphics graphics) {
    // Two 26-pixel windows sit above the bottom menu. With width 100, the left one is at x 2 and
    // 54 wide, and the right one is at x 56 and 50 wide.
    drawWindow(graphics, 2, bottomMenu2.y - 26, bottomMenu2.getWidth() / 2 + 4, 26, true);
    drawWindow(graphics, 2 + bottomMenu2.getWidth() / 2 + 4, bottomMenu2.y - 26, bottomMenu2.getWidth() / 2, 26, true);
    drawColoredText(graphics, buttonLabels[0], 8, bottomMenu2.y - 26 + 4, 0,
        colorWhite);
    drawColoredText(graphics, buttonLabels[3], 2 + bottomMenu2.getWidth() / 2 + 4 + 6, bottomMenu2.y - 26 + 4, 0,
        colorWhite);
    bottomMenu2.paint(graphics);
  }

  public void setSlotEquipped(int index, boolean equip) {
    if (equip) {
      int spriteIndex = indexOfSprite(index, 1);

      if (spriteIndex < 0) {
        return;
      }
      Unit unit = (Unit) actorList.get(spriteIndex);

      unit.inParty = true;
      int last = partyList.size();
      // With fewer than two members the newcomer is simply appended. Only the last member is ever
      // compared, so at most one swap happens and the first entry is never displaced.
      if (last > 1) {
        // keep the party ordered: a newcomer with a lower order goes before the last member
        if (((Unit) partyList.get(last - 1)).partyOrder > unit.partyOrder) {
          Unit other = (Unit) partyList.get(last - 1);
          partyList.remove(last - 1);
          partyList.add(unit);
          partyList.add(other);
          unit = null;
        } else {
          partyList.add((Unit) actorList.get(spriteIndex));
        }
      } else {
        partyList.add((Unit) actorList.get(spriteIndex));
      }

      if (index == 1) {
        setStateValue("R1", 2);
      } else if (index == 2) {
        setStateValue("R2", 2);
      }
      unit = null;
    } else {
      int spriteIndex = indexOfSprite(index, 0);

      if (spriteIndex < 0) {
        return;
      }
      // The position found with mode 0 indexes partyList, and the one found with mode 1 indexes
      // actorList. The two are looked up separately because they can differ.
      partyList.remove(spriteIndex);
      int spriteIndex1 = indexOfSprite(index, 1);

      ((Unit) actorList.get(spriteIndex1)).inParty = false;
      ((Unit) actorList.get(spriteIndex1)).following = false;

      if (index == 1) {
        setStateValue("R1", 0);
      } else if (index == 2) {
        setStateValue("R2", 0);
      }
    }
  }

  public void resetFlies() {
    cursorIndex = -1;

    for (int i = 0; i < partyList.size(); i++) {
      // Any value other than 2 counts as off, so it toggles to 2. The player's own flag mirrors
      // member 0.
      if (lookupValue(new StringBuffer().append("Fly").append(i).toString()) != 2) {
        setStateValue(new StringBuffer().append("Fly").append(i).toString(), 2);
        findEntityById(i).flying = true;
        if (i == 0) {
          player.flying = true;
        }
        findEntityById(i).setAction(11);
      } else {
        setStateValue(new StringBuffer().append("Fly").append(i).toString(), 0);
        if (i == 0) {
          player.flying = false;
        }
        findEntityById(i).flying = false;
        findEntityById(i).setAction(12);
      }
    }
  }

  static int colorWhite = 16777215;

  public void paintOverlay(Graphics graphics) {
  }

  public void reloadScene(int mode) {
    System.gc();
    // A failed load is ignored, and sceneImages keeps whatever it held before.
    try {
      sceneImages = loadImages(loadImage("/useplay/wu.i"), 35, 32, -1);
    } catch (Exception e1) {
    }
    // Mode 1 returns every member's "SwR" flag to 0 and action 1. Any other mode sets it to 3 and
    // action 10.
    if (mode == 1) {
      for (int i = 0; i < partyList.size(); i++) {
        setStateValue(new StringBuffer().append("SwR").append(i).toString(), 0);
        findEntityById(i).frame = 0;
        findEntityById(i).setAction(1);
      }
      sceneImages = null;
    } else {
      cursorIndex = -1;
      for (int i = 0; i < partyList.size(); i++) {
        setStateValue(new StringBuffer().append("SwR").append(i).toString(), 3);
        findEntityById(i).setAction(10);
      }
    }
  }

  public void resetSwitches() {
    cursorIndex = -1;
    stepCount2 = 0;
    // Only the first three members have "R<i>sm" flags. Turning one on also resets that member's
    // "SwR<i>" to 0.
    for (int i = 0; i < partyList.size(); i++) {
      if (i == 0) {
        if (lookupValue("R0sm") != 2) {
          setStateValue("R0sm", 2);
          setStateValue(new StringBuffer().append("SwR").append(i).toString(), 0);
          findEntityById(i).setAction(5);
        } else {
          setStateValue("R0sm", 0);
          findEntityById(i).setAction(6);
        }
      } else if (i == 1) {
        if (lookupValue("R1sm") != 2) {
          setStateValue("R1sm", 2);
          setStateValue(new StringBuffer().append("SwR").append(i).toString(), 0);
          findEntityById(i).setAction(5);
        } else {
          setStateValue("R1sm", 0);
          findEntityById(i).setAction(6);
        }
      } else if (i == 2) {
        if (lookupValue("R2sm") != 2) {
          setStateValue("R2sm", 2);
          setStateValue(new StringBuffer().append("SwR").append(i).toString(), 0);
          findEntityById(i).setAction(5);
        } else {
          setStateValue("R2sm", 0);
          findEntityById(i).setAction(6);
        }
      }
    }
  }

  public void enterZone(int actorIndex, String s, int i1) {
    // Only actors 0–2 record zone flags. Other indices still switch to state 39.
    if (actorIndex == 0) {
      setStateValue("R0zz", 2);
      setStateValue("zhuan0", i1);
    } else if (actorIndex == 1) {
      setStateValue("R1zz", 2);
      setStateValue("zhuan1", i1);
    } else if (actorIndex == 2) {
      setStateValue("R2zz", 2);
      setStateValue("zhuan2", i1);
    }

    this.actorIndex2 = actorIndex;
    if (backgroundPath != null) {
      try {
        // The background is created once and reused. If creation fails it stays null and is tried
        // again on the next call.
        if (backgroundImage == null) {
          backgroundImage = Image.createImage(s);
        }
      } catch (Exception e1) {
      }
    }
    screenState = 39;
    selectedIndex2 = -1;
    sceneLoaded = false;
    hitCount = 0;
    setPhase(5);
    findEntityById(actorIndex).setAction(4);
  }

  public void onResourceLoaded(String s, ResourceLoader lb) {
    hasMessage = true;
    animState = 0;
  }

  public void loadFaceImage(int index, String path, int width,
      int height, int unused, int value) {
    Image image = resourceLoader.getImage(path);

    // Falls back to the audio loader when the main loader has no such image.
    if (image == null) {
      image = audio.getImage(path);
    }
    // faceImages is static, so this replaces the face frames shared by every unit.
    faceImages = loadImages(image, width, height, -1);
    ((Unit) actorList.get(index)).faceTimer = value;
  }

  public void setFaceImage(int index, int face, int delay) {
    // A non-positive delay becomes 500. Faces outside 0–4 change nothing.
    if (delay <= 0) {
      delay = 500;
    }
    int unused = 0;

    switch (face) {
      case 0:
        loadFaceImage(index, "/face1.i", 16, 16, 0, delay);
        break;
      case 1:
        loadFaceImage(index, "/face2.i", 16, 16, 0, delay);
        break;
      case 2:
        loadFaceImage(index, "/face3.i", 16, 16, 0, delay);
        break;
      case 3:
        loadFaceImage(index, "/face4.i", 16, 16, 0, delay);
        break;
      case 4:
        loadFaceImage(index, "/face5.i", 16, 16, 0, delay);
        break;
    }
  }

  public void setFlagEnabled(int index, boolean enabled) {
    int spriteIndex = indexOfSprite(index, 0);
    if (spriteIndex < 0) {
      return;
    }

    if (enabled) {
      ((Unit) partyList.get(spriteIndex)).faceTimer = -1;
      ((Unit) partyList.get(spriteIndex)).faceLocked = true;
    } else {
      ((Unit) partyList.get(spriteIndex)).faceTimer = 0;
      ((Unit) partyList.get(spriteIndex)).faceLocked = false;
    }
  }

  public void showMainMenu() {
    // Menu receives a copy, so the static labels are unchanged whatever Menu does with its array.
    String[] names = new String[mainMenuItems.length];

    for (int i = 0; i < mainMenuItems.length; i++) {
      names[i] = mainMenuItems[i];
    }

    dialogMenu2 = new Menu(null, names, 0, 0, mainMenuItems.length, 1, 88);
    dialogMenu2.layout();
    dialogMenu2.activate();
    screenState = 18;
  }

  public Menu createMenu(String[] names) {
    Menu menu = new Menu(null, names, 20, 20, names.length, 1, 150);
    menu.layout();
    menu.activate();
    menu.bordered = false;
    return menu;
  }

  // Keeps the player's recent positions, newest first.
  public void shiftHistory() {
    // Copies run from the end toward the front so each row is read before it is overwritten. The
    // oldest of the 16 rows is dropped.
    for (int i = itemSlots.length - 1; i > 0; i--) {
      itemSlots[i][0] = itemSlots[i - 1][0];
      itemSlots[i][1] = itemSlots[i - 1][1];
      itemSlots[i][2] = itemSlots[i - 1][2];
      itemSlots[i][3] = itemSlots[i - 1][3];
    }

    itemSlots[0][0] = player.x;
    itemSlots[0][1] = player.y;
    itemSlots[0][2] = player.direction;
    itemSlots[0][3] = player.frame;
  }

  public boolean hasFlyable() {
    boolean found = false;

    // Uses the same test as availableNames, so this is true exactly when that list would be
    // non-empty.
    for (int i = 0; i < itemCounts.length; i++) {
      if (readGridA(i, itemCategory) >= 7
          && itemCounts[i] > 0
          && itemCounts[i] > 0) {
        found = true;
      }
    }

    return found;
  }

  public void updateRole(Unit unit) {
    if (collidesWithView(unit)) {
      if (trySpriteMove(unit)) {
        // Units in the party are never stepped here, only units outside it.
        if (!unit.inParty) {
          stepEntity(unit, unit.direction);
        }
      } else {
        int dir = random.nextInt() % 5;
        if (dir != unit.direction) {
          unit.setDirection(dir);
        }
      }
    }
  }

  public void showText(String s) {
    if (s != null) {
      loadResource(audio, s);
    }
    Object o = null;
    System.gc();
  }

  // Tells whether the record exists; for the "sm2" store it also loads the first
  // saved slot whose "gs" value is above 25.
  public boolean loadRecord(int index, int mode, String name) {
    boolean exists;

    try {
      RecordStore store;
      // Mode 0 creates the store if it is missing. Other modes open a store owned by another
      // suite, named by vendor and suite name, and never create it.
      if (mode == 0) {
        store = RecordStore.openRecordStore(name, true);
      } else {
        store = RecordStore.openRecordStore(name, "ExampleVendor", "神魔幻世录2-2");
      }
      // A record counts as present only with more than 2 bytes. A missing record throws and ends
      // up as false.
      if (store.getRecord(index).length > 2) {
        exists = true;
      } else {
        exists = false;
      }

      if (name == "sm2") {
        if (store.getNumRecords() <= 0) {
          phase = 3;
          store.closeRecordStore();
          return exists;
        }

        phase = 5;
        dialogs.clear();
        frameCounter = 0;
        System.gc();
        currentMapName = " ";
        refreshScreen();

        // Each slot 1–3 starts with a short count followed by that many ints loaded into
        // cooldowns2. The scan stops at the first slot whose "gs" is above 25, and that slot is
        // kept in saveSlot.
        for (int i = 1; i < 4; i++) {
          byte[] record = store.getRecord(i);
          ByteArrayInputStream stream = new ByteArrayInputStream(record);
          DataInputStream stream1 = new DataInputStream(stream);
          short readShort = stream1.readShort();
          for (int j = 0; j < readShort; j++) {
            cooldowns2[j] = stream1.readInt();
          }

          if (lookupValue("gs") > 25) {
            exists = true;
            saveSlot = i;
            break;
          } else {
            exists = false;
          }
        }
      }
      store.closeRecordStore();
    } catch (Exception e1) {
      exists = false;
    }
    return exists;
  }

  public String getStatusNote() {
    return null;
  }

  public int pickRandomCard(int id) {
    int result = 0;

    switch (id) {
      case 23:
      case 24:
      case 25:
      case 95:
      case 96:
      case 97:
        // Rolls 0–4: 0 or 1 gives 164 (2 in 5), 2 gives 171 (1 in 5), 3 or 4 gives 160 (2 in 5).
        int roll = Math.abs(random.nextInt()) % 5;
        int card;

        if (roll == 0 || roll == 1) {
          card = 164;
        } else if (roll == 2) {
          card = 171;
        } else {
          card = 160;
        }

        result = card;
        break;

      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
        // Rolls 0–5: 164 at 1 in 6, 172 at 2 in 6, 161 at 3 in 6.
        roll = Math.abs(random.nextInt()) % 6;

        if (roll == 0) {
          card = 164;
        } else if (roll == 1 || roll == 2) {
          card = 172;
        } else {
          card = 161;
        }

        result = card;
        break;

      case 32:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
      case 98:
      case 99:
      case 100:
        // 165 at 1 in 5, 161 at 2 in 5, 160 at 2 in 5.
        roll = Math.abs(random.nextInt()) % 5;

        if (roll == 0) {
          card = 165;
        } else if (roll == 1 || roll == 2) {
          card = 161;
        } else {
          card = 160;
        }

        result = card;
        break;

      case 163:
        roll = Math.abs(random.nextInt()) % 5;

        if (roll == 0) {
          // Gives 30 + 10·(0..5) + (0..3), so 30–33, 40–43 and so on up to 80–83; for example 30 +
          // 2·10 + 3 = 53.
          card = 30 + Math.abs(random.nextInt()) % 6 * 10
              + Math.abs(random.nextInt()) % 4;
        } else if (roll == 1 || roll == 2) {
          card = 161;
        } else {
          card = 160;
        }

        result = card;
        break;

      // Any other id always yields 164.
      default:
        result = 164;
        break;
    }
    return result;
  }

  public String appendInfo(String s) {
    return fallbackLabel = new StringBuffer().append(fallbackLabel).append(s).toString();
  }

  public String setInfo(String fallbackLabel) {
    this.fallbackLabel = fallbackLabel;
    return fallbackLabel;
  }

  public String getStateTag(byte tag) {
    // The fixed tag is returned only while no pack is loaded.
    return loadedPack != null ? "" : "qd001";
  }

  public String appendText(String s) {
    return fallbackLabel = new StringBuffer().append(fallbackLabel).append(s).toString();
  }

  public void checkSender(Object sender) {
    // Reloads resourcePaths[0] when the class name of the sender starts or ends with statusText.
    if (sender.getClass().getName().startsWith(statusText)
        || sender.getClass().getName().endsWith(statusText)) {
      loadResource(resourceLoader, resourcePaths[0]);
    }
  }

  public void showForumMenu() {
    String[] names = new String[forumMenuItems.length];

    for (int i = 0; i < forumMenuItems.length; i++) {
      names[i] = forumMenuItems[i];
    }

    String s = names[1];

    forumMenu = new Menu(null, names, 36, 54, forumMenuItems.length, 1, 88);
    forumMenu.layout();
    forumMenu.activate();
    screenState = 17;
  }

  public void showPostForm() {
    Form form = new Form(forumMenuItems[2]);

    nameField = new TextField(formLabels[0], "", 10, TextField.URL);
    contentField = new TextField(formLabels[1], "", 128, TextField.ANY);
    form.append(nameField);
    form.append(contentField);
    form.addCommand(backCommand);
    form.addCommand(sendCommand);
    form.setCommandListener(this);
    GameMidlet.display.setCurrent(form);
  }

  public void commandAction(Command command, Displayable displayable) {
    if (command == backCommand) {
      GameMidlet.display.setCurrent(GameMidlet.canvas);
      screenState = 11;
      return;
    }

    if (command == sendCommand) {
      // Both fields must be non-blank after trimming. The text is trimmed again in sendPost.
      if (nameField.getString() == null || contentField.getString() == null) {
        GameMidlet.showAlert("注意", "请将内容填写完整！", null,
            AlertType.WARNING);
        return;
      }

      if (nameField.getString().trim().length() <= 0
          || contentField.getString().trim().length() <= 0) {
        GameMidlet.showAlert("注意", "请将内容填写完整！", null,
            AlertType.WARNING);
        return;
      }

      String name = nameField.getString();
      String content = contentField.getString();
      sendPost(name, content);
      GameMidlet.display.setCurrent(GameMidlet.canvas);
      return;
    }

    if (command == nextPageCommand) {
      // pageIndex is zero-based and the server page is one-based. For example, pageIndex 1
      // requests page=2.
      pageIndex++;
      netState = 3;
      downloader.request(new StringBuffer().append(serverUrl).append("c=getMSG&j=").append("24").append("&type=0&rc=")
          .append(5).append("&page=").append(pageIndex + 1).toString().trim());
      screenState = 11;
      return;
    }

    if (command == prevPageCommand) {
      pageIndex--;
      netState = 3;
      downloader.request(new StringBuffer().append(serverUrl).append("c=getMSG&j=").append("24").append("&type=0&rc=")
          .append(5).append("&page=").append(pageIndex + 1).toString().trim());
      screenState = 11;
      return;
    }
  }

  public void sendPost(String name, String content) {
    netState = 2;
    String s2 = name.trim();
    // '|' separates lines in server replies (see showMessageList), so it is turned into a newline
    // in posted text.
    String s3 = content.trim().replace('|', '\n');
    downloader.request(new StringBuffer().append(serverUrl).append("c=sendMSG&j=").append("24").append("&uname=").append(s2)
        .append("&msg=").append(s3).toString().trim());
  }

  public void onStateEvent(int state, int event) {
    // Every event returns the screen to state 11 before the message is chosen.
    screenState = 11;
    String s = null;

    switch (state) {
      case 0:
        switch (netState) {
          case 0:
            s = "游戏需要下载10K左右场景数据，这需要30秒左右。正在连接网络，请稍候...";
            break;
          case 1:
            s = new StringBuffer().append("读取").append(forumMenuItems[0]).append("...").toString();
            break;
          case 2:
            s = "正在发送消息...";
            break;
          case 3:
            s = "正在接收数据...";
            break;
        }
        showMessage(s, 60000);
        refreshScreen();
        break;
      case 1:
        switch (netState) {
          case 0:
            refreshScreen();
            showMessage("下载完成，保存数据！", 1000);
            break;
          case 1:
            showMessage(downloader.getResponse(), 10000);
            break;
          case 2:
            showMessage("消息发送成功！", 500);
            forumMenu.reset();
            break;
          case 3:
            showMessage("正在断开网络.", 500);
            showMessageList(downloader.getResponse());
            forumMenu.reset();
            break;
        }
        refreshScreen();
        break;
      case 2:
        // Progress is shown only for the scene download (netState 0).
        if (netState == 0) {
          showMessage(new StringBuffer().append("下载进度：").append(downloader.getProgress()).append("%").toString(), 5000);
        }
        break;
      case 3:
      // Both codes are handled as a failed connection. connectFailed stays set until other code
      // clears it.
      case 101:
        showMessage("连接失败，请重试或改变游戏设置的连接方式！", 0);
        connectFailed = true;
        break;
    }
  }

  public void showMessageList(String s) {
    Form form = new Form(forumMenuItems[1]);

    String[] lines = wrapText(s.replace('|', '\n'), 999999);

    for (int i = 0; i < lines.length; i++) {
      form.append(new StringBuffer().append(lines[i]).append('\n').toString());
      if (i % 2 == 1) {
        form.append("------------------------\n");
      }
    }

    form.addCommand(backCommand);
    form.addCommand(nextPageCommand);
    form.addCommand(prevPageCommand);
    form.setCommandListener(this);
    GameMidlet.display.setCurrent(form);
  }

  public static void resetResources() {
    cacheKeys = null;
    cacheImages = (Image[][]) null;
    // Fresh arrays sized by the current cacheSize (20 unless changed). Every key and image is
    // dropped, and the count restarts at 0.
    cacheKeys = new String[cacheSize];
    cacheImages = new Image[cacheSize][1];
    cacheCount = 0;
    System.gc();
  }
}
