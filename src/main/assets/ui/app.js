/* The app's screen: reads Phone.state() on load and on each handChanged(), shows all of it, and
   sends each press through Phone.act(kind, value). float.js turns the same page into the dock. */
var state = {};

function $(id) { return document.getElementById(id); }

function act(kind, value) { Phone.act(kind, value === undefined ? "" : String(value)); }

function show(id, on) { $(id).hidden = !on; }

function list(id, items, make) {
  var box = $(id);
  box.textContent = "";
  items.forEach(function (one) { box.appendChild(make(one)); });
}

function item(text) {
  var li = document.createElement("li");
  li.textContent = text;
  return li;
}

/* Main.headline's words: pause first, then the connection's status. */
function headline(s) {
  if (s.paused) return "Paused";
  var name = s.robot;
  switch (s.status) {
    case "removed": return name + " removed this device.";
    case "not_recognised": return name + " doesn't recognise this device any more.";
    case "expired": return "Your access to " + name + " expired.";
    case "approved": return "Connected to " + name;
    case "offline": return "Can't reach " + name;
    case "pending": return "Waiting for approval";
    default: return "Connecting…";
  }
}

/* The grants by Hand.GROUPS's names, and what the phone allows by permit's names. */
var GRANTS = {apps: "Open apps", use_apps: "See and type in apps",
  websites: "Open web pages in its own browser", terminal: "Run Python in its own terminal"};
var ALLOWED = {overlay: "Show the cube over other apps", battery: "Run without battery limits",
  notifications: "Send notifications", media: "See and control what plays", see: "See other apps"};
var UPDATES = {idle: "", checking: "Checking…", available: "Version # can be installed.",
  current: "This is the newest version.", downloading: "Getting version #…"};

/* The model's URL and name as last read, so a field being typed in is only refilled when they change. */
var model = {};

function handChanged() {
  var s = state = JSON.parse(Phone.state());
  document.documentElement.dataset.theme = s.theme;
  document.body.className = s.kind;
  document.body.style.paddingTop = s.top + "px";
  document.body.style.paddingBottom = s.bottom + "px";
  document.querySelectorAll(".robot").forEach(function (e) { e.textContent = s.robot; });

  $("headline").textContent = headline(s);
  $("message").textContent = s.message;
  show("pending", s.status === "pending");
  $("code").textContent = s.match_code;
  show("forgotten", s.forgotten);
  $("pause").checked = s.paused;
  show("repair", s.was_approved);

  show("question", s.asking !== undefined || s.asking_terminal);
  $("asked").textContent = "Let " + s.robot + (s.asking_terminal
    ? " run Python in a terminal of its own? It has no network, and sees nothing of yours."
    : " see what is in " + s.asking + ", and type text there? It can't press anything.");

  $("face").innerHTML = face(s.chat.face[0]);
  list("lines", s.chat.lines, function (line) {
    var li = item(line[1]);
    li.className = line[0] ? "mine" : "its";
    return li;
  });
  show("thinking", s.chat.thinking);

  show("terminal", s.terminal.running);
  $("shell").textContent = s.terminal.text;

  list("grants", Object.keys(GRANTS), function (grant) {
    var li = item(""), box = document.createElement("input");
    box.type = "checkbox";
    box.id = "grant-" + grant;
    box.checked = s.off.indexOf(grant) < 0;
    box.onchange = function () { act(box.checked ? "allow" : "refuse", grant); };
    li.append(box, " " + GRANTS[grant]);
    return li;
  });
  show("again", s.app_answers);
  list("allowed", Object.keys(ALLOWED), function (what) {
    var li = item(ALLOWED[what] + ": " + (s.allowed[what] ? "yes " : "no ")), button = document.createElement("button");
    button.textContent = "Change";
    button.dataset.permit = what;
    li.append(button);
    return li;
  });

  var form = $("model"), m = s.model;
  if (m.url !== model.url) form.url.value = m.url;
  if (m.name !== model.name) form.name.value = m.name;
  model = m;
  form.key.placeholder = m.has_key ? "saved" : "none";
  $("headers").textContent = m.headers.length ? "Saved headers: " + m.headers.join(", ") : "";
  $("remember").checked = m.remember;
  $("note").textContent = m.note;

  list("activity", s.activity.slice().reverse(), function (line) {
    return item(new Date(line[0]).toLocaleString() + " " + line[1]);
  });

  $("theme").value = s.theme;
  $("hidden").checked = s.hidden;
  $("version").textContent = s.version;
  var u = s.update;
  $("update").textContent = u.state === "failed" ? u.message : (UPDATES[u.state] || "").replace("#", u.version);
  show("check", u.state !== "checking" && u.state !== "downloading");
  show("install", u.state === "available");
}

/* Back closes the innermost open section, if one is open. */
function handBack() {
  var open = document.querySelectorAll("details[open]");
  if (!open.length) return false;
  open[open.length - 1].open = false;
  return true;
}

/* Buttons that send one press with no value. */
var PRESSES = {uninstall: "uninstall", repair: "repair", clear: "clear_chat", end: "end_terminal",
  again: "apps_again", noheaders: "noheaders", check: "check", install: "update", quit: "quit", forget: "forget"};
Object.keys(PRESSES).forEach(function (id) { $(id).onclick = function () { act(PRESSES[id]); }; });

document.addEventListener("click", function (e) {
  if (e.target.dataset.app) act("app", e.target.dataset.app);
  if (e.target.dataset.permit) act("permit", e.target.dataset.permit);
});
$("pause").onchange = function () { act("pause", this.checked); };
$("hidden").onchange = function () { act("hide", this.checked); };
$("remember").onchange = function () { act("remember", this.checked); };
$("theme").onchange = function () { act("theme", this.value); };
$("ask").onsubmit = function (e) {
  e.preventDefault();
  act("chat", $("said").value);
  $("said").value = "";
};
$("model").onsubmit = function (e) {
  e.preventDefault();
  var f = this;
  act("model", JSON.stringify({url: f.url.value, name: f.name.value, key: f.key.value, headers: f.headers.value}));
  f.key.value = f.headers.value = "";
};

handChanged();
