package com.obretia.server.thread.netty;

import com.obretia.server.common.Common;
import com.obretia.server.common.Constants;
import com.obretia.server.util.socket.SocketUtils;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.concurrent.Callable;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.apache.log4j.Logger;

public class NettyServer implements Callable<Object> {

    private static final Logger logger = Logger.getLogger(NettyServer.class);

    private int port;

    private boolean ssl;

    public NettyServer(int port, boolean ssl) {
        this.port = port;
        this.ssl = ssl;
    }

    @Override
    public Object call() throws Exception {
        Thread.currentThread().setName("NettyServer");
        logger.debug("Thread start");

        final SSLContext sslContext = SocketUtils.getSSLContext();

        while (!Common.isStop() && !Thread.currentThread().isInterrupted()) {
            // New groups for each bind: the finally below shuts down those of the last one.
            NioEventLoopGroup bossGroup = new NioEventLoopGroup();
            NioEventLoopGroup workerGroup = new NioEventLoopGroup();
            try {
                ServerBootstrap b = new ServerBootstrap();
                b.group(bossGroup, workerGroup)
                        .channel(NioServerSocketChannel.class)
                        .childHandler(new ChannelInitializer<SocketChannel>() {
                            @Override
                            public void initChannel(SocketChannel ch) throws Exception {
                                if (ssl) {
                                    final SSLEngine engine = sslContext.createSSLEngine();
                                    engine.setUseClientMode(false);
                                    engine.setNeedClientAuth(true);
                                    ch.pipeline().addLast(new SslHandler(engine));
                                }

                                ch.pipeline().addLast(new IdleStateHandler(0, 0, Constants.NETTY_IDLE_TIME));
                                ch.pipeline().addLast(new MessageDecoder());
                                ch.pipeline().addLast(new MessageHandler());
                            }
                        })
                        .option(ChannelOption.SO_BACKLOG, Constants.NETTY_SO_BACKLOG)
                        .childOption(ChannelOption.SO_KEEPALIVE, true);

                ChannelFuture f = b.bind(port).sync();
                logger.info("server 启动成功");

                f.channel().closeFuture().sync();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt(); // 被取消时结束循环
            }catch (Exception e) {
                e.printStackTrace();
                logger.error("", e);
            } finally {
                workerGroup.shutdownGracefully();
                // Waiting until it has ended keeps a failed bind from starting groups without pause.
                bossGroup.shutdownGracefully().awaitUninterruptibly();
            }
            logger.info("server 关闭");
        }
        logger.info("thread end");
        return null;
    }

    public static void main(String[] args) throws Exception {
        NettyServer server = new NettyServer(9527, true);
        server.call();
    }
}
