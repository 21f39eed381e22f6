// Content script: relays strings between the page and the app through the native app "browser".
// Page to app: the page calls sendToJava(text); the text is posted on the port as a string.
// App to page: {"script": js} runs js in the page; {"event": text} is dispatched to the page as a
// "javaEvent" CustomEvent whose detail is the text.
var port = browser.runtime.connectNative("browser");

port.onMessage.addListener(function (message) {
  if (message.script !== undefined) {
    window.eval(message.script);
  }
  if (message.event !== undefined) {
    window.dispatchEvent(new CustomEvent("javaEvent", { detail: message.event }));
  }
});

// A window with hover enabled gets its cursor as the event "CursorEvent,<action>,<x>,<y>" (the
// MotionEvent action: 0 down, 1 up, 2 move, 10 hover exit; x, y in CSS pixels) instead of touches.
// The element under the cursor gets the pointer events the pages listen for; as with a touch, the
// pressed element keeps them until the release, and gets a click if released on it.
var pressedElement = null;

function dispatchPointer(type, element, x, y) {
  var init = { bubbles: type !== "pointerleave", cancelable: true, clientX: x, clientY: y, isPrimary: true };
  element.dispatchEvent(type === "click" ? new MouseEvent(type, init) : new PointerEvent(type, init));
}

// A click does not move a slider: a range input takes its value from x across it.
function slideTo(input, x) {
  var rect = input.getBoundingClientRect();
  var fraction = Math.min(Math.max((x - rect.left) / rect.width, 0), 1);
  var old = input.value;
  input.value = Number(input.min) + fraction * (Number(input.max) - Number(input.min));
  if (input.value !== old) {
    input.dispatchEvent(new Event("change", { bubbles: true }));
  }
}

window.addEventListener("javaEvent", function (event) {
  if (!String(event.detail).startsWith("CursorEvent,")) {
    return;
  }
  var parts = event.detail.split(",");
  var action = Number(parts[1]);
  var x = Number(parts[2]);
  var y = Number(parts[3]);
  var element = document.elementFromPoint(x, y);
  if (action === 0 && element) {
    pressedElement = element;
    dispatchPointer("pointerdown", element, x, y);
    if (element.type === "range") {
      slideTo(element, x);
    }
  } else if (action === 2 && pressedElement) {
    dispatchPointer("pointermove", pressedElement, x, y);
    if (pressedElement.type === "range") {
      slideTo(pressedElement, x);
    }
  } else if ((action === 1 || action === 10) && pressedElement) {
    var pressed = pressedElement;
    pressedElement = null;
    if (action === 10) {
      dispatchPointer("pointerleave", pressed, x, y);
    }
    dispatchPointer("pointerup", pressed, x, y);
    if (action === 1 && element === pressed) {
      dispatchPointer("click", pressed, x, y);
    }
  }
});

exportFunction(function (text) {
  port.postMessage(String(text));
}, window, { defineAs: "sendToJava" });

// Every page tells the app it can be drawn once its document is ready.
document.addEventListener("DOMContentLoaded", function () {
  port.postMessage("Start drawing content");
});
