/* The page as the dock beside the floating cube (kind "panel"): app.css shows only the chat and a
   waiting question, the dock's window is told how tall the page is, in dp, and its buttons close
   the dock or hide the cube. */
if (state.kind === "panel") {
  var main = document.querySelector("main"), reported = -1;
  new ResizeObserver(function () {
    var tall = Math.ceil(main.getBoundingClientRect().height);
    if (tall !== reported) act("height", reported = tall);
    $("lines").scrollTop = $("lines").scrollHeight;
  }).observe(main);
  $("close").onclick = function () { act("close"); };
  $("hide").onclick = function () { act("hide", "true"); };
}
