/* The floating body (kind "cube"): reads Phone.state() on load and on each handChanged(), wears
   the chat's face, thinks while the chat does, and shows a "?" while a question waits. Its window
   takes every touch and tells the page of each tap through handTap(double). */
var cube = document.getElementById("cube"), answers = null;

function flash(name) {
  cube.classList.add(name);
  setTimeout(function () { cube.classList.remove(name); }, 300);
}

function handChanged() {
  var s = JSON.parse(Phone.state());
  document.documentElement.dataset.theme = s.theme;
  cube.innerHTML = face(s.chat.face[0]);
  cube.classList.toggle("thinking", s.chat.thinking);
  document.getElementById("asks").hidden = s.asking === undefined && !s.asking_terminal;
  // A new answer makes the cube hop.
  if (answers !== null && s.chat.face[1] > answers) flash("answered");
  answers = s.chat.face[1];
}

function handTap(double) { flash(double ? "double" : "tap"); }

handChanged();
