/*
 * Keeps a TCP connection to the chat server on port 8081 open with Netty, logs in as soon as it
 * connects, and routes each JSON message the server sends to MessagingService topics, flash
 * notifications or dialogs according to its action field. The constructor starts two background
 * tasks. A connect loop blocks until the channel closes and then connects again. An alive check
 * closes the channel when no alive-request has arrived within CONSIDERED_DEAD ms, which sends the
 * connect loop round again. Outgoing commands are written to the current channel as JSON, and
 * shutdown clears running so both loops end.
 */
package se.draletro.assembly64.service;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.json.JsonObjectDecoder;
import io.netty.util.ReferenceCountUtil;

import javafx.application.Platform;
import javafx.scene.image.ImageView;

import org.glassfish.jersey.internal.util.Producer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.FlashNotificationSupport;
import se.draletro.assembly64.Support;
import se.draletro.assembly64.fx.GenericMessageDialogController;
import se.draletro.assembly64.fx.images.ImageResolveService;
import se.draletro.assembly64.messaging.command.AliveRequest;
import se.draletro.assembly64.messaging.command.InformationBroadcastRequest;
import se.draletro.assembly64.messaging.command.LoginRequest;
import se.draletro.assembly64.messaging.command.LoginResponse;
import se.draletro.assembly64.messaging.command.MessageInfo;
import se.draletro.assembly64.messaging.command.PublishMessageHistoryRequest;
import se.draletro.assembly64.messaging.command.PublishMessageRequest;
import se.draletro.assembly64.messaging.command.PublishedMessageBroadcast;
import se.draletro.assembly64.messaging.command.ServerAction;
import se.draletro.assembly64.messaging.command.ServerNotificationRequest;
import se.draletro.assembly64.messaging.command.UserLoggedInBroadcast;
import se.draletro.assembly64.model.FlashNotification;
import se.draletro.assembly64.model.FlashNotificationInfo;
import se.draletro.assembly64.model.NonReturningTask;
import se.draletro.assembly64.model.event.Message;
import se.draletro.assembly64.util.ExecutorUtil;

public class ChatService {

	private static final Logger logger = LoggerFactory.getLogger(ChatService.class);
	/**
	 * Milliseconds of silence allowed since lastLifesign. Because the alive check wakes only every
	 * 20000 ms, a silent connection is closed between 30 and about 50 seconds after the last
	 * lifesign.
	 */
	public static final int CONSIDERED_DEAD = 30000;
	/**
	 * Future of the current connection, replaced on each successful connect and read by the alive
	 * check, shutdown and sendMessageOnChannel from other threads; it stays null until the first
	 * connect returns.
	 */
	private ChannelFuture f;
	private volatile boolean connected = false;
	private volatile boolean running = false;
	/**
	 * Time of the last connect or alive-request, in currentTimeMillis units; the alive check
	 * compares it against CONSIDERED_DEAD.
	 */
	private long lastLifesign;
	
	public ChatService() {
		// Registers this instance so the @Message-annotated ___publicChatMessage receives
		// public_chat_message publications.
		MessagingService.getInstance().register(this);

		// Set before either task starts, so both loops enter on their first check.
		running = true;
		
		// Connect thread
		NonReturningTask connect = () -> {
			// connected is reset in finally after every pass, so this loop reconnects after each
			// close and ends only once running is false.
			while (!connected && running) {
			
				// Each attempt gets a fresh event loop group, shut down in finally, so failed or
				// closed connections leave no threads behind.
				EventLoopGroup group = new NioEventLoopGroup();
				try {
					Bootstrap b = new Bootstrap();
					b.group(group).channel(NioSocketChannel.class).option(ChannelOption.TCP_NODELAY, true)
							.handler(new ChannelInitializer<SocketChannel>() {
								@Override
								public void initChannel(SocketChannel ch) throws Exception {
									ChannelPipeline p = ch.pipeline();

									// JsonObjectDecoder splits the byte stream into whole JSON
									// objects, so ChatMessageDecoder always receives exactly one
									// complete object per buffer.
									p.addLast(new JsonObjectDecoder(), new ChatMessageDecoder());
								}
							});

					// sync blocks until the connection is made or throws into the catch below,
					// which retries.
					f = b.connect(Support.getChatServer(), 8081).sync();
					
					login();
					connected = true;
					// Resetting the lifesign here stops the alive check from closing a fresh
					// connection because of an old timestamp.
					lastLifesign = System.currentTimeMillis();
					MessagingService.getInstance().sendSignal("chat_connect");
					// Wait until the connection is closed.
					f.channel().closeFuture().sync();
				} catch (Exception e) {
					connected = false;
					MessagingService.getInstance().sendSignal("chat_disconnect");
					logger.error("Exception during connect " + e.getMessage());
					// Only failures wait 2000 ms before retrying; a normal close loops straight
					// back to connect.
					Support.sleep(2000);
				} finally {
					group.shutdownGracefully();
					connected = false;
				}
			}
		};
		
		ExecutorUtil.executeAsync(connect);
		
		// Alive thread
		NonReturningTask aliveCheck = () -> {
			while (running) {
				Thread.sleep(20000);
				// Example: lastLifesign 100000 and now 131000 gives 101000 > 100000, so the
				// channel is closed.
				if (System.currentTimeMillis() - CONSIDERED_DEAD > lastLifesign) {
					logger.error("Lost connection to server, issue reconnect");
					try {
						// Closing makes closeFuture().sync() return in the connect task, which
						// then builds a new connection.
						f.channel().close();
					} catch (Exception e) {
						logger.error("Exception during close {}", e.getMessage());
					}
				}
			}
		};
		ExecutorUtil.executeAsync(aliveCheck);
	}

	/**
	 * running is cleared before closing, so both loops stop even if closing throws.
	 */
	public void shutdown() {
		running = false;
		f.channel().close();
	}

	/**
	 * Last handler in the pipeline. It parses each JSON object by its action and does not pass the
	 * message on.
	 */
	private final class ChatMessageDecoder extends ChannelInboundHandlerAdapter {
		@Override
		public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
			try {
				ByteBuf byteBuf = (ByteBuf) msg;
				byte[] bytes = new byte[byteBuf.readableBytes()];
				byteBuf.readBytes(bytes);

				// Parsed once as ServerAction only to read the action; the same bytes are then
				// parsed again into the matching command type.
				ServerAction payload = JsonPersistService.getInstance().getObjectMapper().readValue(bytes,
						ServerAction.class);

				// Actions are matched ignoring case, except news-request, which must match
				// exactly; unknown actions are silently ignored.
				if (payload.getAction().equalsIgnoreCase("alive-request")) {
					AliveRequest aliveRequest = JsonPersistService.getInstance().getObjectMapper().readValue(bytes,
							AliveRequest.class);
					// Besides a successful connect, this is the only place that refreshes
					// lastLifesign.
					lastLifesign = System.currentTimeMillis();
					if (aliveRequest.getUsersOnline() != null) {
						MessagingService.getInstance().publish("users_online", aliveRequest.getUsersOnline());
					}
				} else if (payload.getAction().equalsIgnoreCase("userlogin-broadcast")) {
					UserLoggedInBroadcast userLoggedInRequest = JsonPersistService.getInstance().getObjectMapper()
							.readValue(bytes, UserLoggedInBroadcast.class);
					// The image views are built in a Producer, so construction is deferred to
					// whoever consumes the FlashNotification.
					Producer<FlashNotificationInfo> producer = () -> {
						ImageView imageView = new ImageView();
						imageView.setImage(AvatarImageService.getInstance().getAvatarImage(userLoggedInRequest.getId(),
								userLoggedInRequest.getAvatarName()));
						imageView.setSmooth(true);
						FlashNotificationInfo.Builder flashNotificationBuilder = FlashNotificationInfo.newBuilder().imageView(imageView)
								.text(Support.resolveName(userLoggedInRequest.getAlias()) + " is online");
						// Boolean.TRUE.equals treats a missing backer flag as false.
						if (Boolean.TRUE.equals(userLoggedInRequest.getBacker())) {
							ImageView imageViewMini = new ImageView();
							imageViewMini.setImage(ImageResolveService.getInstance().getImage("assembly64-transformers-badge.png"));
							flashNotificationBuilder.imageView2(imageViewMini);
						}
						return flashNotificationBuilder.build();
					};
					MessagingService.getInstance().publish("flash_notification", new FlashNotification(producer));
				} else if (payload.getAction().equalsIgnoreCase("informationbroadcast-request")) {
					InformationBroadcastRequest broadcastMessageRequest = JsonPersistService.getInstance()
							.getObjectMapper().readValue(bytes, InformationBroadcastRequest.class);
					FlashNotificationSupport.flashNotificationTextLong(broadcastMessageRequest.getContent());
					ExecutorUtil.executeAsync(() -> {
						// The dialog is built and shown via Platform.runLater because JavaFX nodes
						// must be created on the FX application thread.
						Platform.runLater(() -> {
							GenericMessageDialogController.withInfoPropsTextArea(broadcastMessageRequest.getHeader(),
									broadcastMessageRequest.getContent()).show();
						});
					});
				} else if (payload.getAction().equals("news-request")) {
					logger.info("Newsitem request");
					// The cached list is stale after a news change: refetch, which recounts the badge.
					ExecutorUtil.executeAsync(() -> NewsService.getInstance().reload());
				} else if (payload.getAction().equalsIgnoreCase("refreshtree-request")) {
					logger.info("Received refreshtree event");
					// Clears cached artifacts so the main view reloads with the new content, then
					// notifies the user and plays a sound.
					MessagingService.getInstance().sendSignal("clear_cached_artifacts_event"); 
					FlashNotificationSupport.flashNotificationMediumInfo("New content arrived, MainView was updated");
					MessagingService.getInstance().publish("play_sound", 
							"notification");
				} else if (payload.getAction().equalsIgnoreCase("login-response")) {
					LoginResponse response = JsonPersistService.getInstance().getObjectMapper().readValue(bytes,
							LoginResponse.class);
					if (response.getValidated()) {
						logger.info("Logged in ok");
					}
				} else if (payload.getAction().equalsIgnoreCase("published-message-broadcast")) {
					PublishedMessageBroadcast messageBroadcast = JsonPersistService.getInstance().getObjectMapper()
							.readValue(bytes, PublishedMessageBroadcast.class);
					MessagingService.getInstance().publish("message_info", messageBroadcast.getMessageInfo());
					MessagingService.getInstance().publish("play_sound", 
							"notification");
				} else if (payload.getAction().equalsIgnoreCase("publish-message-history-broadcast")) {
					PublishMessageHistoryRequest messageHistory = JsonPersistService.getInstance().getObjectMapper()
							.readValue(bytes, PublishMessageHistoryRequest.class);
					MessagingService.getInstance().publish("messages_info_list",messageHistory.getMessagesInfo());
				} else if (payload.getAction().equalsIgnoreCase("server-notification-request")) {
					ServerNotificationRequest serverNotification = JsonPersistService.getInstance().getObjectMapper()
							.readValue(bytes, ServerNotificationRequest.class);
					FlashNotificationSupport.flashFormattedNotificationTextInfo(serverNotification.getMessage());
				}

			} catch (Exception e) {
				// A malformed or unexpected message is logged and dropped; the channel stays open
				// for later messages.
				logger.error("Exception occured in channelread", e);
			} finally {
				// Releases the buffer in every case because this handler consumes the message and
				// nothing later in the pipeline will release it.
				ReferenceCountUtil.release(msg);
			}
		}
	}

	private void sendMessageOnChannel(ServerAction command) {
		try { 
			// writeAndFlush is asynchronous, so the catch sees only failures raised before the
			// write is queued, such as serialization errors or an absent channel.
			f.channel().writeAndFlush(Unpooled.copiedBuffer(JsonPersistService.getInstance().getObjectMapper().writeValueAsBytes(command)));
		} catch (Exception e) {
			logger.error("Disconnected: {}", e.getMessage());
			MessagingService.getInstance().sendSignal("chat_disconnect");
		}
	}

	public void login() {
		// Authenticates with the current session's email and token; the server answers with a
		// login-response.
		sendMessageOnChannel(LoginRequest.newBuilder().email(Support.getSessionInfo().getEmail())
				.session(Support.getSessionInfo().getToken()).build());
	}

	@Message(type = "public_chat_message")
	public void ___publicChatMessage(String message) {
		// Empty messages are not sent; text is escaped for JSON before it is wrapped in a
		// PublishMessageRequest.
		if (message.length() > 0) {
			sendMessageOnChannel(PublishMessageRequest.newBuilder()
					.messageInfo(MessageInfo.newBuilder().message(Support.escapeJson(message)).build()).build());
		}
	}

}
