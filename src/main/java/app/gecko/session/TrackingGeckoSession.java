/*
 * GeckoSession subclass that keeps the last URL requested or reached in currentUrl and sends
 * navigation callbacks through a NavigationForwarder installed once in the constructor. Callers'
 * setNavigationDelegate only stores their delegate and getNavigationDelegate returns it, so the
 * forwarder stays in place.
 */
package app.gecko.session;

import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSessionSettings;

/**
 * 增强型GeckoSession封装类，提供当前URL跟踪和NavigationDelegate转发功能
 */
public class TrackingGeckoSession extends GeckoSession {
	// 存储当前访问的URL
	public String currentUrl;
	// 存储用户设置的导航委托
	public NavigationDelegate navigationDelegate;
	//设置自定义的NavigationForwarder以转发事件
	public TrackingGeckoSession(){
		this(null);
	}
	public TrackingGeckoSession(GeckoSessionSettings settings){
		super(settings);
		super.setNavigationDelegate(new NavigationForwarder(this));
	}
	// 获取当前NavigationDelegate
	@Override
	public NavigationDelegate getNavigationDelegate() {
		return navigationDelegate;
	}
	// 重写loadUri方法，记录加载的URL
	@Override
	public void loadUri(String uri) {
		// Set before loading; onLocationChange later overwrites it with the URL actually reached.
		currentUrl = uri;
		super.loadUri(uri);
	}
	@Override
	public void setNavigationDelegate(NavigationDelegate delegate) {
		navigationDelegate = delegate;
	}

}
