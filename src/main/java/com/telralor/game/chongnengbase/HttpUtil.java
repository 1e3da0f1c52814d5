/*
 * Sends OkHttp requests through one lazily created client shared by the whole process. setServer
 * stores the server name that attachContext puts into the User-Agent header. Dispatcher queues a
 * request on the shared client, and AsyncRequest wraps that with callbacks split between OkHttp's
 * worker thread and the main thread.
 */
package com.telralor.game.chongnengbase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * OkHttp 请求的统一发送入口
 */
public class HttpUtil {
	private static final Logger LOG = Logger.getLogger(HttpUtil.class);

	private static OkHttpClient client = null;
	private static String serverName = "";
	private static String certUrl = "";

	/**
	 * Synchronized, so concurrent first calls still create a single client with 15 s connect and
	 * 30 s read timeouts.
	 */
	private static synchronized OkHttpClient getClient() {
		if (client == null) {
			client = new OkHttpClient();
			client.setConnectTimeout(15, TimeUnit.SECONDS);
			client.setReadTimeout(30, TimeUnit.SECONDS);
		}
		return client;
	}

	/**
	 * 记录服务器名和证书地址
	 */
	public static void setServer(String name, String certificateUrl) {
		// Affects only requests built after this call, because attachContext copies the name into
		// each header when it runs.
		serverName = name;
		certUrl = certificateUrl;
	}

	public static class RequestHelper {
		/**
		 * 为请求加上应用标识的请求头
		 */
		public static Request.Builder attachContext(Request.Builder builder, Context context) {
			// header replaces any User-Agent already on the builder instead of adding a second
			// one.
			builder.header("User-Agent", "telralor-game/" + serverName);
			if (context != null) {
				builder.header("X-App-Package", context.getPackageName());
			}
			return builder;
		}
	}

	public static class Dispatcher {
		public static Call enqueue(Context context, Request request, Callback callback) {
			Call call = getClient().newCall(request);
			// Returns the Call so the caller can cancel it.
			call.enqueue(callback);
			return call;
		}
	}

	public static class AsyncRequest {
		/**
		 * onResponse 在 OkHttp 的后台线程上（读取响应体），onFailure 与 onFinished 回到主线程
		 */
		public interface Callback {
			void onFailure(Request request);

			void onResponse(Response response);

			void onFinished(Response response);
		}

		public static void send(Context context, final Request request, final Callback callback) {
			// Bound to the main looper, so send may be called from any thread.
			final Handler mainHandler = new Handler(Looper.getMainLooper());
			Dispatcher.enqueue(context, request, new com.squareup.okhttp.Callback() {
				@Override
				public void onFailure(final Request failed, IOException e) {
					// On failure only onFailure runs; onFinished is not called on this path.
					LOG.warn("request failed: " + failed.urlString(), e);
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onFailure(failed);
						}
					});
				}

				@Override
				public void onResponse(final Response response) throws IOException {
					try {
						callback.onResponse(response);
					} finally {
						// The body is closed before onFinished runs, so onFinished can use the
						// status and headers but must not read the body.
						response.body().close();
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onFinished(response);
							}
						});
					}
				}
			});
		}
	}
}
