/*
 * Sends one raw HTTP/1.1 request over a plain socket and, if asked, reads the whole reply. The
 * reply is split at the first empty line into header lines and body lines, kept for
 * getResponseHeaders and getResponse. send returns 0 on success, -1 for a null URL, -2 for a URL
 * without a host and -100 on any exception. Only the request line is built here; every header
 * comes from reqheaders.
 */
package com.zennolor.avc.diga.theaterremote2012.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;

public class TheaterHttpClient {
	private ArrayList<String> mResponse = null;
	private ArrayList<String> mResponseHeader = null;
	
	public TheaterHttpClient() {
		super();
	}
	
	public ArrayList<String> getResponse(){
		return mResponse;
	}
	public ArrayList<String> getResponseHeaders(){
		return mResponseHeader;
	}

	public int send(URL url, String method,ArrayList<String> reqheaders, String data, Boolean getReturnData,int timeout) {

		if (url == null)
			return -1;

		BufferedWriter bw = null;
		BufferedReader br = null;
		Socket s = null;
		// These flags mark which resources are still open, so finally closes only those left open
		// by an exception.
		boolean close_s = false;
		boolean close_bw = false;
		boolean close_br = false;

		try {
			// URLを分解
			String host = url.getHost();
			// getPort gives -1 when the URL has no explicit port, which becomes 80. getPath
			// excludes any query string, so no query is ever sent.
			int port = url.getPort();
			String path = url.getPath();
			
			if (host == null || host.length() == 0) {
				return -2;
			}

			// デフォルト値設定
			if (method == null) {
				method = "GET";
			}
			if (port < 0) {
				port = 80;
			}
			if (path == null || path.length() == 0) {
				path = "/";
			}

			// 接続
			s = new Socket();
			close_s = true;
			InetSocketAddress isa = new InetSocketAddress(host, port);
			s.connect(isa, timeout);
			bw = new BufferedWriter(new OutputStreamWriter(s.getOutputStream()));
			close_bw = true;

			// リクエストを送る(データが含まれていれば、それも透過的に送る)
			bw.write(method + " " + path + " HTTP/1.1");
			bw.newLine();
			for (int i = 0; (reqheaders != null) && (reqheaders.size() > i); i++) {
				bw.write(reqheaders.get(i));
				bw.newLine();
			}
			bw.newLine(); // ヘッダ終了の印（重要）
			if (data != null) {
				Log.d("HttpCom",data);
				bw.write(data);
			}
			bw.flush();

			// レスポンスを読み込む
			if (getReturnData) {
				br = new BufferedReader(new InputStreamReader(s.getInputStream()));
				close_br = true;
				mResponse = new ArrayList<String>();
				mResponseHeader = new ArrayList<String>();
				String tmp = null;
				
				long start = System.currentTimeMillis();
				// Waits for the first data in 100 ms steps for up to timeout ms. With timeout 0
				// this loop never runs and ready is checked only once, while Socket.connect above
				// treats 0 as no limit.
				while(!br.ready() && (System.currentTimeMillis() - start < timeout)) {
					Thread.sleep(100);
				}
				if (!br.ready()) {
					throw new Exception("Reader time out");
				}
				Boolean first_length_zero = true;
				// readLine returns null only at end of stream, so this loop lasts until the server
				// closes the connection; no read timeout is set on the socket.
				while ((tmp = br.readLine()) != null) {
					// The status line lands first in the header list; empty lines after the first
					// one stay in the body.
					if (first_length_zero && tmp.length() == 0) {
						first_length_zero = false;
					} else if (first_length_zero) {
						mResponseHeader.add(tmp);
					} else if (!first_length_zero){
						mResponse.add(tmp);
					}
				}
				br.close();
				close_br = false;
				br = null;

			}
			bw.close();
			close_bw = false;
			bw = null;
			s.close();
			close_s			= false;
			s = null;

		} catch (Exception e) {
			e.printStackTrace();
			return -100;
		} finally {
			// 接続をクローズ
			if (close_bw) {
				try {
					bw.close();
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}
			if (close_br) {
				try {
					br.close();
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}
			if (close_s) {
				try {
					s.close();
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}
		}

		return 0;
	}

}
