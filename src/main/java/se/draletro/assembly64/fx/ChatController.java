package se.draletro.assembly64.fx;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.text.WordUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.Support;
import se.draletro.assembly64.fx.images.ImageResolveService;
import se.draletro.assembly64.fx.tentacle.TentacleComponentLifeCycle;
import se.draletro.assembly64.messaging.command.MessageInfo;
import se.draletro.assembly64.model.UserLite;
import se.draletro.assembly64.model.event.Message;
import se.draletro.assembly64.service.AvatarImageService;
import se.draletro.assembly64.service.ChatService;
import se.draletro.assembly64.service.GlobalRepoService;
import se.draletro.assembly64.service.MessagingService;
import se.draletro.assembly64.service.PathService;
import se.draletro.assembly64.service.UserService;
import se.draletro.assembly64.util.ExecutorUtil;
import se.draletro.assembly64.util.GuiUtils2;

public class ChatController implements TentacleComponentLifeCycle, ParentAware {

   public static final String FFFFFF = "#ffffff";
   public static final String AAAAAA = "#aaaaaa";
   public static final Font ARIAL_BIG = new Font("arial", 13);
   public static final Font ARIAL_SMALL = new Font("arial", 10);
   private static final Logger logger = LoggerFactory.getLogger(ChatController.class);
   public static int ctr = 0;
   private static ChatService chatService;
   final ObservableList<MessageInfo> messagesObservableList = FXCollections.observableArrayList();
   int colCtr = 0;
   private int screenHeightOffset = 0;
   @FXML
   private Pane pane;
   @FXML
   private TableView<MessageInfo> chatList;
   @FXML
   private TableColumn<MessageInfo, Canvas> messages;
   @FXML
   private TextField inputField;
   @FXML
   private ImageView sendButton;
   @FXML
   private ImageView deleteButton;
   private UserLite user;
   private File latestChatHolder;
   private PathService pathService;

   public static Pair<Parent, Object> inflate() {
      return GuiUtils2.loadFXML(ChatController.class);
   }

   /**
    * Cycles through 9 bubble colours. The counter is incremented before the modulo, so the first
    * call returns case 1 and case 0 comes after case 8.
    */
   private String getNextCol() {
      colCtr = ++colCtr % 9;
      switch (colCtr) {
         case 0: return "#402d8f";
         case 1: return "#52a144";
         case 2: return "#7866c7";
         case 3: return "#64b6be";
         case 4: return "#eb8c34";
         case 5: return "#ab34eb";
         case 6: return "#3456eb";
         case 7: return "#eba834";
         case 8: return "#eb344f";
      }
      return "#cc9999";
   }

   @FXML
   public void initialize() {
      MessagingService.getInstance().register(this);
      pathService = PathService.getInstance();
      Support.addTextLimiter(inputField, 512);
      GlobalRepoService.getInstance().put("chatController", this);
      user = UserService.getInstance().getUser();
      messages.setCellValueFactory(new PropertyValueFactory<MessageInfo, Canvas>("messages"));

      // This file holds the highest message id seen when the chat was last viewed. Unread badge
      // counts are measured against it.
      latestChatHolder = new File(pathService.getTmpFolder() + "/latestReadChat.ctrl");
      inputField.setOnKeyReleased(keyEvent -> {
         if (keyEvent.getCode() == KeyCode.ENTER) {
            sendMessage();
         }
      });
      deleteButton.setImage(ImageResolveService.getInstance().getThemedImage("search-reset.png"));
   }

   public void sendMessage() {
      MessagingService.getInstance().publish("public_chat_message", inputField.getText());
      inputField.clear();
   }

   @Message(type = "chat_connect")
   public void ___connected() {
      logger.info("Connected to server");
      messagesObservableList.clear();
      chatList.setItems(messagesObservableList);
      chatList.setDisable(false);
      inputField.setDisable(false);
      sendButton.setVisible(true);
      sendButton.setDisable(false);
      messages.setMinWidth(chatList.getWidth());
   }

   @Message(type = "chat_disconnect")
   public void ___disconnected() {
      logger.info("Disconnected from server");
      chatList.setDisable(true);
      inputField.setDisable(true);
      sendButton.setDisable(true);
      sendButton.setVisible(false);
   }

   /**
    * Replaces the whole list. update() runs only when messages arrived, so an empty list triggers
    * no badge count or scroll.
    */
   @Message(type = "messages_info_list")
   public void ___consumeMessageInfoList(List<MessageInfo> messageInfos) {
      chatList.getItems().clear();
      messageInfos.stream().forEach(this::addMessage);
      if(messageInfos.size() > 0) {
         update();
      }
   }

   /**
    * A message has been received from server
    */
   @Message(type = "message_info")
   public void ___consumeMessageInfo(MessageInfo messageInfo) {
      addMessage(messageInfo);
      update();
   }

   /**
    * Runs on a background thread after 5000 ms. The badge is pushed only when the chat tab was not
    * the last active tab. Scrolling and resizing are posted back to the FX thread.
    */
   private void update() {
      ExecutorUtil.executeAsyncWithDelay(() -> {
         if (!"chat-main".equals(GlobalRepoService.getInstance().get("LAST_ACTIVE_TAB_FROM_BAR"))) {
            pushChatBadge();
         }

         Platform.runLater(() -> {
            chatList.scrollTo(chatList.getItems().size() - 1);
            resize();
         });
      }, 5000);
   }

   /**
    * Text wraps at 50 columns, and every row beyond 4 adds 17 px of height. Example: 6 rows gives
    * an offset of 34, a 154 px canvas and a 134 px bubble.
    */
   private void addMessage(MessageInfo x) {
      String msgDecoded = WordUtils.wrap(x.getMessageDecoded(), 50, "\n", true);

      int rows = StringUtils.countMatches(msgDecoded, "\n") + 1;
      int extraOffset = 0;
      if (rows > 4) {
         extraOffset = (rows - 4) * 17;
      }
      final Canvas canvas = new Canvas(800, 120 + extraOffset);
      final GraphicsContext gc = canvas.getGraphicsContext2D();
      // Own messages are shifted 300 px right and get their tail on the right. Other messages keep
      // their tail at the left edge.
      boolean isMe = x.getId().equals(user.getId());
      gc.setLineWidth(2);

      int offsetX = 10 + (isMe ? 300 : 0);

      gc.setFill(Color.valueOf(getNextCol()));
      gc.fillRoundRect(0 + offsetX, 0, 450, 100 + extraOffset, 20, 20);
      double[] xPoints = new double[3];
      double[] yPoints = new double[3];
      if (isMe) {
         xPoints[0] = offsetX + 450;
         yPoints[0] = 82 + extraOffset;
         xPoints[1] = offsetX + 460;
         yPoints[1] = 92 + extraOffset;
         xPoints[2] = offsetX + 430;
         yPoints[2] = 92 + extraOffset;
      } else {
         xPoints[0] = offsetX;
         yPoints[0] = 82 + extraOffset;
         xPoints[1] = 0;
         yPoints[1] = 92 + extraOffset;
         xPoints[2] = offsetX + 30;
         yPoints[2] = 92 + extraOffset;
      }

      gc.fillPolygon(xPoints, yPoints, 3);

      gc.setFont(ARIAL_BIG);
      gc.setFill(Color.valueOf(FFFFFF));
      gc.fillText(msgDecoded, 80 + offsetX, 20);


      gc.fillText(Support.resolveName(x.getAliasDecoded()), 10 + offsetX, 85 + extraOffset);

      gc.setFill(Color.valueOf(AAAAAA));
      gc.setFont(ARIAL_SMALL);
      // The date is drawn at x 643 for own messages, near the right end of the shifted bubble, and
      // at x 20 for others.
      gc.fillText(x.getDateRenedered(), isMe ? 643 : 20, 110 + extraOffset);


      // avatar
      ImageView imageView = new ImageView();
      imageView.setImage(AvatarImageService.getInstance().getAvatarImage(x.getId(), x.getAvatarName()));
      imageView.setSmooth(true);
      SnapshotParameters parameters = new SnapshotParameters();
      parameters.setFill(Color.TRANSPARENT);

      // The node snapshot and the list change both run on the FX thread. The list is the one bound
      // to the table.
      Platform.runLater(() -> {
         WritableImage image = imageView.snapshot(parameters, null);
         gc.drawImage(image, 10 + offsetX, 10, 60, 60);
         messagesObservableList.add(MessageInfo.newBuilder(x).messages(canvas).build());
         ctr++;
         chatList.setItems(messagesObservableList);

         // After each message, only the sender's current avatar file is kept.
         deleteOldAvatars(x.getId(), x.getAvatarName());
      });
   }

   /**
    * Avatar files are matched by the "<id>_" prefix. A null avatarName deletes every file for that
    * id. Otherwise every file except avatarName is deleted.
    */
   private void deleteOldAvatars(Long id, String avatarName) {
      File localAvatarFolder = new File(PathService.getInstance().getAvatarFolderAsString());
      if (avatarName == null) {
         Arrays.stream(localAvatarFolder.listFiles())
               .filter(item -> item.isFile() && item.getName().startsWith(id + "_"))
               .forEach(FileUtils::deleteQuietly);
      } else {
         Arrays.stream(localAvatarFolder.listFiles())
               .filter(item -> item.isFile() && !item.getName().equals(avatarName) && item.getName().startsWith(id + "_"))
               .forEach(FileUtils::deleteQuietly);
      }
   }

   /**
    * chatService is static, so it is shared by all instances. It is created once, or recreated
    * when forced, and any previous one is shut down first.
    */
   public void refreshMessages(boolean forceRestart) {
      Platform.runLater(() -> {
         if (chatService == null || forceRestart) {
            chatList.setPlaceholder(new Label("Loading messages"));
            MessagingService.getInstance().register(this);
            Optional.ofNullable(chatService).ifPresent(ChatService::shutdown);
            chatService = new ChatService();
         }
      });
   }

   /**
    * Waits 500 ms, then resizes, marks everything as read and scrolls to the last row.
    */
   @Override
   public void activate(String activeViewId) {
      refreshMessages(false);
      ExecutorUtil.executeAsync(() -> {
         Thread.sleep(500);
         resize();
         resetUnread();
         Platform.runLater(() -> chatList.scrollTo(chatList.getItems().size() - 1));
      });
   }

   /**
    * Stores the current highest id, so the badge recount that follows reports 0. With no messages,
    * getAsLong throws NoSuchElementException.
    */
   private void resetUnread() {
      long max = messagesObservableList.stream().mapToLong(MessageInfo::getMessageId).max().getAsLong();
      ExecutorUtil.executeSilently(() -> FileUtils.writeStringToFile(latestChatHolder, String.valueOf(max)));
      pushChatBadge();
   }

   private void pushChatBadge() {
      try {
         // On first use the file is seeded with the current highest id, so existing messages do
         // not count as unread.
         if (!latestChatHolder.exists()) {
            long max = messagesObservableList.stream().mapToLong(MessageInfo::getMessageId).max().getAsLong();
            FileUtils.writeStringToFile(latestChatHolder, String.valueOf(max));
         }
         // The stored id is parsed as an int. A value that is not a number, or lies outside int
         // range, ends in the catch.
         int latestRead = Integer.valueOf(FileUtils.readFileToString(latestChatHolder));
         int nofUnread = (int) messagesObservableList.stream().filter(item -> item.getMessageId() > latestRead).count();

         MessagingService.getInstance().publish("unread_chat_badges", nofUnread);
      } catch (Exception e) {
         // On any failure the file is removed, so the next call reseeds it.
         latestChatHolder.delete();
         logger.error("Unable to read latest chatid", e);
      }
   }

   @Override
   public void inactive(String activeViewId) {

   }

   @Override
   public void resize(String activeViewId) {
      resize();
   }

   /**
    * The table is fixed at 830 px and the column at 800 px, matching the canvas width, and both
    * are centred. screenHeightOffset lifts the bottom controls above the progress bar.
    */
   private void resize() {
      Pane parentTabPane = GlobalRepoService.getInstance().getParentTabPane();
      double height = parentTabPane.getHeight();
      double width = parentTabPane.getWidth();

      pane.setMinHeight(height);
      pane.setMinWidth(height);
      chatList.setMinWidth(830);
      chatList.setMaxWidth(830);
      messages.setMinWidth(800);
      messages.setMaxWidth(800);
      chatList.setLayoutX((width / 2) - (chatList.getWidth() / 2));
      chatList.setMinHeight(height - 20 - screenHeightOffset);

      inputField.setLayoutY(height - 5 - screenHeightOffset);
      inputField.setPrefWidth(770);
      // Centres the 770 px field. Example: a width of 1000 puts it at x 115.
      inputField.setLayoutX(width / 2 - inputField.getPrefWidth() / 2);


      deleteButton.toFront();
      deleteButton.setLayoutY(height - 5 - screenHeightOffset);
      // The delete button sits inside the right end of the field. The send button sits 20 px past
      // that end.
      deleteButton.setLayoutX(inputField.getLayoutX() + inputField.getPrefWidth() - 30);

      sendButton.setLayoutY(height - 2 - screenHeightOffset);
      sendButton.setLayoutX(inputField.getLayoutX() + inputField.getPrefWidth() + 20);
      messages.setSortable(false);
   }

   @Message(type = "progress_bar")
   public void ___progressBarEvent(Boolean enable) {
      if (enable) {
         // An active progress bar reserves 36 px at the bottom.
         screenHeightOffset = 36;
      } else {
         screenHeightOffset = 0;
      }
      Platform.runLater(() -> {
         resize();
      });
   }

   @Override
   public void setParent(Parent parent) {
   }

   public void resetField() {
      inputField.setText(null);
   }
}
