/* Loads a real page from src/main/assets/ui into a frame whose Phone answers a state and records
   the presses; #out holds what the test saw and the presses, as they come. */
var UI = new URL("../../../main/assets/ui/", location.href).href, seen = [], presses = [];

function state(kind) {
  return {kind: kind, robot: "Robo", status: "approved", message: "All well", match_code: "",
    paused: false, was_approved: true, forgotten: false, off: ["websites"],
    activity: [[0, "opened Notes"]], theme: "dark", version: "0.7.12", top: 24, bottom: 16,
    hidden: false, model: {url: "http://m/v1", name: "small", has_key: true,
      headers: ["X-Team"], remember: true, note: "Saved."},
    chat: {thinking: false, lines: [[true, "hello there"], [false, "hi, what now"]], face: [":)", 1]},
    update: {state: "available", message: "", version: "0.8.0"},
    allowed: {overlay: true, battery: false, notifications: true, media: false, see: true},
    asking_terminal: false, terminal: {running: false, text: ""}, app_answers: true};
}

function page(file, s, test) {
  var html = new XMLHttpRequest();
  html.open("GET", UI + file, false);
  html.send();
  var frame = document.createElement("iframe");
  document.body.appendChild(frame);
  var w = frame.contentWindow, d = w.document;
  w.Phone = {state: function () { return JSON.stringify(s); }, act: function (k, v) { presses.push(k + " " + v); out(); }};
  d.open();
  d.write(html.responseText.replace("<head>", '<head><base href="' + UI + '">'));
  d.close();
  (function ready() {
    if (d.readyState !== "complete") return setTimeout(ready, 20);
    test(w, d, d.getElementById.bind(d));
    out();
  })();
}

function out() {
  document.getElementById("out").textContent = seen.join("\n--\n") + "\n--\n" + presses.join("\n");
}
