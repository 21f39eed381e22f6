// Browser controls in the window frame: each button and the URL field send their message to the app.
document.getElementById('backwardButton').onclick = function () {
  sendToJava('Go backward');
};
document.getElementById('forwardButton').onclick = function () {
  sendToJava('Go forward');
};
document.getElementById('reloadButton').onclick = function () {
  sendToJava('Reload');
};
document.getElementById('stopButton').onclick = function () {
  sendToJava('Stop');
};
document.getElementById('urlText').onkeydown = function (event) {
  if (event.key === 'Enter') {
    sendToJava('Load URL: ' + event.target.value);
  }
};
