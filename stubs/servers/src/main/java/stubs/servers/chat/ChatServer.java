// Local stand-in for the chat server: TCP, one JSON object per command (servers.md §2).
package stubs.servers.chat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.json.JsonObjectDecoder;
import io.netty.util.AttributeKey;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ChatServer {

	private static final int HISTORY_SIZE = 100;
	private static final AttributeKey<Long> USER = AttributeKey.valueOf("chatUser");
	private final ObjectMapper mapper = new ObjectMapper();
	private final ChatUsers users;
	private final ChannelGroup channels = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
	private final List<Map<String, Object>> history = new ArrayList<>();
	// Ids go on rising across restarts, as clients keep the newest id they read (in int range).
	private long nextMessageId = System.currentTimeMillis() / 1000;
	private EventLoopGroup boss, workers;

	public ChatServer(ChatUsers users) {
		this.users = users;
	}

	public void start(String host, int port) throws Exception {
		boss = new NioEventLoopGroup(1);
		workers = new NioEventLoopGroup();
		new ServerBootstrap().group(boss, workers).channel(NioServerSocketChannel.class)
				.childHandler(new ChannelInitializer<SocketChannel>() {
					@Override
					public void initChannel(SocketChannel ch) {
						ch.pipeline().addLast(new JsonObjectDecoder(), new Handler());
					}
				}).bind(host, port).sync();
		workers.scheduleAtFixedRate(() -> send(channels, Map.of("action", "alive-request", "usersOnline", usersOnline())),
				10, 10, TimeUnit.SECONDS);
	}

	public void stop() {
		channels.close().awaitUninterruptibly();
		if (boss != null) {
			boss.shutdownGracefully(0, 1, TimeUnit.SECONDS).awaitUninterruptibly();
			workers.shutdownGracefully(0, 1, TimeUnit.SECONDS).awaitUninterruptibly();
		}
	}

	public void broadcastNewsRequest() {
		send(channels, Map.of("action", "news-request"));
	}

	public void broadcastRefreshTree() {
		send(channels, Map.of("action", "refreshtree-request"));
	}

	/** Distinct users logged in over all connections. */
	private int usersOnline() {
		return (int) channels.stream().map(ch -> ch.attr(USER).get()).filter(u -> u != null).distinct().count();
	}

	private void send(Iterable<Channel> targets, Map<String, Object> command) {
		try {
			byte[] bytes = mapper.writeValueAsBytes(command);
			for (Channel ch : targets)
				ch.writeAndFlush(Unpooled.wrappedBuffer(bytes, new byte[] { '\n' }));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private final class Handler extends SimpleChannelInboundHandler<ByteBuf> {
		@Override
		public void channelActive(ChannelHandlerContext ctx) {
			channels.add(ctx.channel());
		}

		@Override
		protected void channelRead0(ChannelHandlerContext ctx, ByteBuf msg) throws Exception {
			JsonNode command = mapper.readTree(new ByteBufInputStream(msg));
			Channel ch = ctx.channel();
			// Commands are told apart by their content: a login carries email + session, a publish carries messageInfo.
			if (command.has("email") && command.has("session"))
				login(ch, command.path("email").asText(), command.path("session").asText());
			else if (command.has("messageInfo") && ch.attr(USER).get() != null)
				publish(ch.attr(USER).get(), command.path("messageInfo").path("message").asText(""));
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
			ctx.close();
		}
	}

	private void login(Channel ch, String email, String session) {
		Long id = users.login(email, session);
		ch.attr(USER).set(id);
		send(List.of(ch), Map.of("action", "login-response", "validated", id != null));
		if (id == null)
			return;
		List<Map<String, Object>> messages = new ArrayList<>();
		synchronized (history) {
			// Each message carries its sender's current avatar, as the client caches avatars by name.
			for (Map<String, Object> m : history) {
				Map<String, Object> copy = new LinkedHashMap<>(m);
				copy.put("avatarName", users.profile((Long) m.get("id")).get("avatar"));
				messages.add(copy);
			}
		}
		send(List.of(ch), Map.of("action", "publish-message-history-broadcast", "messagesInfo", messages));
		Map<String, Object> user = users.profile(id);
		if (!(Boolean) user.get("broadcastLogin"))
			return;
		Map<String, Object> login = new LinkedHashMap<>();
		login.put("action", "userlogin-broadcast");
		login.put("id", id);
		login.put("alias", user.get("alias"));
		login.put("avatarName", user.get("avatar"));
		login.put("backer", false);
		send(channels.stream().filter(c -> c != ch && c.attr(USER).get() != null).toList(), login);
	}

	private void publish(long id, String message) {
		if (message.isEmpty())
			return;
		Map<String, Object> user = users.profile(id);
		Map<String, Object> info = new LinkedHashMap<>();
		synchronized (history) {
			info.put("id", id);
			info.put("messageId", nextMessageId++);
			info.put("alias", user.get("alias"));
			info.put("message", message);
			info.put("avatarName", user.get("avatar"));
			info.put("date", String.valueOf(System.currentTimeMillis()));
			history.add(info);
			if (history.size() > HISTORY_SIZE)
				history.remove(0);
		}
		send(channels, Map.of("action", "published-message-broadcast", "messageInfo", info));
	}
}
