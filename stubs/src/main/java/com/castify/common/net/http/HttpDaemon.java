/*
 * Stand-in for the maker's common library (com.castify.common.net.http), which no registry
 * serves: only the members this program calls.
 */
package com.castify.common.net.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A small HTTP server (over the JDK's com.sun.net.httpserver) that hands each request for
 * "/&lt;command&gt;" to the {@link CommandHandler} of that command; other paths get 404.
 */
public class HttpDaemon {

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpDaemon.class);

    private final HttpDaemonConfig mConfig;
    private final List<CommandHandler> mHandlers = new ArrayList<CommandHandler>();
    private HttpServer mServer;
    private ExecutorService mExecutor;

    public HttpDaemon(HttpDaemonConfig pConfig) {
        mConfig = pConfig;
    }

    /** Adds a handler; handlers added after {@link #start()} are served too. */
    public synchronized void registerCommandHandler(CommandHandler pHandler) {
        mHandlers.add(pHandler);
        if (mServer != null) {
            addContext(pHandler);
        }
    }

    /** Starts listening on the configured address and port. */
    public synchronized void start() throws IOException {
        if (mServer != null) {
            return;
        }
        mServer = HttpServer.create(new InetSocketAddress(mConfig.getAddress(), mConfig.getPort()), 0);
        mExecutor = Executors.newFixedThreadPool(mConfig.getThreads(), r -> {
            Thread t = new Thread(r, "http-daemon-" + mConfig.getPort());
            t.setDaemon(true);
            return t;
        });
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        for (CommandHandler h : mHandlers) {
            addContext(h);
        }
        mServer.start();
        LOGGER.debug("HTTP daemon listening on " + mServer.getAddress());
    }

    private void addContext(final CommandHandler pHandler) {
        mServer.createContext("/" + pHandler.getCommand(), exchange -> serve(pHandler, exchange));
    }

    private static void serve(CommandHandler pHandler, HttpExchange pExchange) throws IOException {
        Response response = new Response(pExchange);
        try {
            pHandler.handleCommand(new Request(pExchange), response);
            if (!response.isHeaderSent()) {
                pExchange.sendResponseHeaders(200, -1);
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.error("HTTP command " + pHandler.getCommand() + " failed: " + e, e);
            if (!response.isHeaderSent()) {
                pExchange.sendResponseHeaders(500, -1);
            }
        } finally {
            pExchange.close();
        }
    }

    /** Stops listening, waiting at most a second for requests in progress, and tears the handlers down. */
    public synchronized void destroy() {
        if (mServer != null) {
            mServer.stop(1);
            mExecutor.shutdownNow();
            mServer = null;
        }
        for (CommandHandler h : mHandlers) {
            h.tearDown();
        }
    }
}
