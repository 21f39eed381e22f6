/*
 * Shows queued text messages one at a time in a TextView added to a FrameLayout. enqueue() appends
 * a message and, if no cycle is running, posts showNext. showNext pops the head, shows it, and
 * re-posts itself after the message's duration; when the queue is empty it hides the view and ends
 * the cycle. If a toast is already visible, the view is hidden first and the new text appears 200
 * ms later through DelayedShow, matching the 200 ms layout transitions set in the constructor. The
 * position is recomputed from the host's overlay on each show and on each layout change of the
 * view.
 */
package app.cursor;

import android.animation.LayoutTransition;
import android.content.res.Resources;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.vr.OverlayHost;
import app.vr.VrOverlay;

import java.util.ArrayList;

public class ToastPresenter {
  public TextView textView;
  public FrameLayout container;
  public int margin, verticalOffset;
  public ToastHost host;
  /**
   * While set, showNext returns without showing or rescheduling. scheduled stays true, so
   * enqueue() does not restart the cycle.
   */
  public boolean paused;
  public class ToastMessage {
    public String text;
    public int duration;
    public ToastMessage(String text, int duration) {
      this.text = text;
      this.duration = duration;
    }
  }
  public int nextDelay;
  public ToastMessage current;
  public ArrayList<ToastMessage> queue = new ArrayList<>();
  public DelayedShow delayedShow = new DelayedShow();

  public class DelayedShow implements Runnable {
    public boolean running;
    public String text;

    @Override
    public void run() {
      showText(ToastPresenter.this, text);
      running = false;
    }
  }

  /**
   * True from the first enqueue until showNext finds the queue empty; it keeps enqueue() from
   * starting a second cycle.
   */
  public boolean scheduled = false;
  public Runnable showNext = new Runnable() {
    @Override
    public void run() {
      synchronized (queue) {
        if (paused) return;
        boolean wasVisible = textView.getVisibility() == View.VISIBLE;
        if (queue.isEmpty()) {
          textView.setVisibility(View.GONE);
          current = null;
          nextDelay = 0;
          scheduled = false;
          return;
        }
        current = queue.get(0);
        queue.remove(0);
        int offset = 0;
        if (wasVisible) {
          textView.setVisibility(View.GONE);
          offset = 200;
          delayedShow.running = true;
          delayedShow.text = current.text;
          container.postOnAnimationDelayed(delayedShow, offset);
        } else {
          showText(ToastPresenter.this, current.text);
        }
        // Example: a 2000 ms toast that replaces a visible one waits 2000 + 200 + 200 = 2400 ms
        // before the next run, while one shown on an empty screen waits 2200 ms.
        nextDelay = current.duration + 200 + offset;
        container.postDelayed(this, nextDelay);
      }
    }
  };

  public static void showText(ToastPresenter presenter, String text) {
    presenter.textView.setVisibility(View.VISIBLE);
    presenter.textView.setText(text);
    // The maximum width is a fixed fraction of the host layout width minus both margins.
    presenter.textView.setMaxWidth((int)
        (0.701224f * (((OverlayHost)presenter.host).layout.getWidth() - 2 * presenter.margin)));
    presenter.updatePosition();
  }

  public final void updatePosition() {
    VrOverlay layer = ((OverlayHost) host).activity.mainController;
    // Centres horizontally on the eye, shifted by the IPD; places the toast 70% down the container
    // height plus verticalOffset.
    float offsetH = (1 - layer.ipd) * layer.getEyeWidth() * 0.5f;
    float offsetV = ((OverlayHost) host).activity.mainController.height * 0.7f;
    float width = textView.getWidth(), height = textView.getHeight(),
        scrollWidth = container.getWidth(), scrollHeight = container.getHeight();
    float left = offsetH - textView.getWidth() * 0.5f;
    float top = offsetV + verticalOffset;
    // The near edges are clamped before the far edges, so a toast larger than the available space
    // ends up aligned to the right and bottom margins.
    if (left < margin) left = margin;
    if (left + width > scrollWidth - margin) left = scrollWidth - margin - width;
    if (top < margin) top = margin;
    if (top + height > scrollHeight - margin) top = scrollHeight - margin - height;
    textView.setTranslationX(left);
    textView.setTranslationY(top);
  }

  public interface ToastHost {
  }

  public void enqueue(ToastMessage message, boolean replaceExisting) {
    synchronized (queue) {
      // With replaceExisting, the same message object is skipped if it is already showing or
      // waiting. ToastMessage does not override equals, so contains() compares by identity.
      if (replaceExisting && (current == message || queue.contains(message))) return;
      queue.add(message);
      if (!scheduled) {
        container.post(showNext);
        scheduled = true;
      }
    }
  }

  public ToastPresenter(FrameLayout parent, ToastHost toastHost) {
    if (textView == null) {
      textView = new TextView(parent.getContext());
      // The view starts hidden and wrap-sized. Its layout listener repositions it whenever its
      // size changes, because horizontal centring depends on its width.
      textView.setVisibility(View.GONE);
      parent.addView(textView);
      FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
      textView.setLayoutParams(layoutParams);
      Resources r = parent.getContext().getResources();
      margin = (int) r.getDimension(ResIds.toast_margins);
      verticalOffset = (int) r.getDimension(ResIds.toast_vertical_offset);
      int padding = (int) r.getDimension(ResIds.toast_padding);
      textView.setPadding(padding, padding, padding, padding);
      textView.setBackgroundResource(BorderRes.border);
      textView.setTextColor(0xffcccccc);
      textView.addOnLayoutChangeListener((v, left, top, right, bottom,
          oldLeft, oldTop, oldRight, oldBottom) -> {
        updatePosition();
      });
    } else {
      container.removeView(textView);
      parent.addView(textView);
    }
    container = parent;
    // The parent must have a layout transition, or these calls throw. Zero start delays and 200 ms
    // durations match the 200 ms gap that showNext leaves between toasts.
    parent.getLayoutTransition().setStartDelay(LayoutTransition.DISAPPEARING, 0);
    parent.getLayoutTransition().setStartDelay(LayoutTransition.APPEARING, 0);
    parent.getLayoutTransition().setDuration(LayoutTransition.DISAPPEARING, 200);
    parent.getLayoutTransition().setDuration(LayoutTransition.APPEARING, 200);
    host = toastHost;
  }
}
