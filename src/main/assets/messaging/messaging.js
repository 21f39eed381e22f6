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

exportFunction(function (text) {
  port.postMessage(String(text));
}, window, { defineAs: "sendToJava" });

// Every page tells the app it can be drawn once its document is ready.
document.addEventListener("DOMContentLoaded", function () {
  port.postMessage("Start drawing content");
});
