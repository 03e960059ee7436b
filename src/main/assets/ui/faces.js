/* The chat's mood as a face: the job's emoticon (":)", ":D", ";)", ":(", ":O", ":|", ":P") becomes
   two eyes and a mouth drawn in SVG, in the current colour. Anything else, or "", is calm. */
var FACES = {
  "": ["", "M38 64 Q50 70 62 64"],
  ":)": ["", "M32 60 Q50 78 68 60"],
  ":D": ["", "M30 58 H70 Q70 82 50 82 Q30 82 30 58 Z", true],
  ";)": ["wink", "M32 60 Q50 78 68 60"],
  ":(": ["", "M32 74 Q50 56 68 74"],
  ":O": ["", "M50 58 a9 10 0 1 0 0.1 0 Z"],
  ":|": ["", "M34 66 H66"],
  ":P": ["", "M34 62 H66 M50 62 h12 v8 a6 6 0 0 1 -12 0 Z"]
};

function face(emoticon) {
  var f = FACES[emoticon] || FACES[""];
  var right = f[0] === "wink" ? '<path d="M58 40 H72"/>' : '<circle cx="65" cy="40" r="6" fill="currentColor"/>';
  return '<svg class="face" data-mood="' + (FACES[emoticon] ? emoticon : "") + '" viewBox="0 0 100 100" ' +
    'fill="none" stroke="currentColor" stroke-width="6" stroke-linecap="round">' +
    '<circle cx="35" cy="40" r="6" fill="currentColor"/>' + right +
    '<path d="' + f[1] + '"' + (f[2] ? ' fill="currentColor"' : '') + '/></svg>';
}
