/*
 * Stands in for a MongoDB server, which can't be had on these machines. It serves the served
 * package mongo-java-server with its in-memory backend on localhost:27017, the host and port that
 * Starter writes to. Its decoder also takes an OP_INSERT with ContinueOnError set, which the
 * package refuses and the 2.x driver sends for unordered bulk writes: each document of such a
 * message is inserted on its own, so one that fails does not stop the rest.
 */
package mongo;

import de.bwaldvogel.mongo.MongoBackend;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.wire.MongoDatabaseHandler;
import de.bwaldvogel.mongo.wire.MongoExceptionHandler;
import de.bwaldvogel.mongo.wire.MongoWireMessageEncoder;
import de.bwaldvogel.mongo.wire.MongoWireProtocolHandler;
import de.bwaldvogel.mongo.wire.MongoWireReplyEncoder;
import de.bwaldvogel.mongo.wire.message.ClientRequest;
import de.bwaldvogel.mongo.wire.message.MongoInsert;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MongoStandIn {
    private static final String HOST = "localhost";
    private static final int PORT = 27017;
    private static final int OP_INSERT = 2002;
    private static final int CONTINUE_ON_ERROR = 1;

    private static final Logger LOGGER = LoggerFactory.getLogger(MongoStandIn.class);

    private MongoStandIn() {

    }

    /**
     * Binds localhost:27017 and returns; Netty's threads keep serving.
     */
    public static void main(String[] args) {
        // Data lives only in this JVM's memory and is gone when it exits, unlike a MongoDB server,
        // which keeps it on disk.
        MongoBackend backend = new MemoryBackend();
        ChannelGroup channels = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
        new ServerBootstrap()
                .group(new NioEventLoopGroup(), new NioEventLoopGroup())
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    public void initChannel(SocketChannel channel) {
                        channel.pipeline().addLast(new MongoWireReplyEncoder(), new MongoWireMessageEncoder(),
                                new ContinueOnErrorDecoder(), new MongoDatabaseHandler(backend, channels),
                                new MongoExceptionHandler());
                    }
                })
                .bind(HOST, PORT).syncUninterruptibly();
        LOGGER.info("MongoDB stand-in listening on {}:{}", HOST, PORT);
    }

    /**
     * Splits a complete OP_INSERT with ContinueOnError into one insert a document.
     */
    private static class ContinueOnErrorDecoder extends MongoWireProtocolHandler {
        @Override
        protected ClientRequest decode(ChannelHandlerContext ctx, ByteBuf in) throws Exception {
            int start = in.readerIndex();
            // Header: length, request id, response to, op code; then the insert's flags.
            if (in.readableBytes() < 20 || in.readableBytes() < in.getIntLE(start)
                    || in.getIntLE(start + 12) != OP_INSERT || (in.getIntLE(start + 16) & CONTINUE_ON_ERROR) == 0) {
                return super.decode(ctx, in);
            }
            in.setIntLE(start + 16, in.getIntLE(start + 16) & ~CONTINUE_ON_ERROR);
            MongoInsert insert = (MongoInsert) super.decode(ctx, in);
            for (Document document : insert.getDocuments()) {
                ctx.fireChannelRead(new MongoInsert(insert.getChannel(), insert.getHeader(),
                        insert.getFullCollectionName(), Collections.singletonList(document)));
            }
            return null;
        }
    }
}
