package app.gecko.session;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import lib.gecko.display.SurfaceEvents;

/**
 * 基于TextureView的Surface容器实现。
 * 核心功能：
 * 状态跟踪：负责记录Surface（渲染表面）的创建与尺寸变化。
 * 事件桥接：将内部的TextureView状态变更转换为外部SurfaceChangeListener能理解的事件
 */
public class TextureSurfaceHost implements TextureView.SurfaceTextureListener {
    public SurfaceEvents.SurfaceChangeListener listener;
    // 承载渲染输出的TextureView
    public TextureView textureView;
    // Surface：当前缓存的Surface实例
    public Surface surface;

    // 缓存的Surface尺寸
    public int width;
    public int height;

    public TextureSurfaceHost(Context context) {
        // The host creates and owns its TextureView; callers attach it to their layout.
        textureView = new TextureView(context);
        // 仅通过TextureView的Listener更新状态
        textureView.setSurfaceTextureListener(this);
    }

    // 实现TextureView.SurfaceTextureListener接口方法，处理SurfaceTexture可用事件
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // A new Surface wraps each available texture; the previous one is released once the
        // listener has the new one.
        Surface previous = surface;
        surface = new Surface(surfaceTexture);
        this.width = width;
        this.height = height;
        if (listener != null) {
            listener.onSurfaceChanged(surface, width, height);
        }
        if (previous != null) previous.release();
    }

    // 实现TextureView.SurfaceTextureListener接口方法，处理SurfaceTexture销毁事件
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Returning false tells TextureView not to release the SurfaceTexture itself: the window
        // goes on drawing from it and releases it when it is destroyed.
        return false;
    }

    // 实现TextureView.SurfaceTextureListener接口方法，处理SurfaceTexture尺寸变化事件
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        // Resends the cached surface with the new size; surface stays null if no texture has been
        // available yet.
        this.width = width;
        this.height = height;
        if (listener != null) {
            listener.onSurfaceChanged(surface, width, height);
        }
    }

    // 实现TextureView.SurfaceTextureListener接口方法，处理SurfaceTexture更新事件
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        // Fires on every frame update, so the listener must tolerate repeated identical calls.
        if (listener != null) {
            listener.onSurfaceChanged(surface, width, height);
        }
    }
}
