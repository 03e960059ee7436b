/* The page reader of Torvitia Hand's web window. Web runs this file in the page before every read
   and then JSON.stringify(__torvitiaHand.read()). read gives the title, the address, whether the
   page is still loading, and the text a person sees, with its links, buttons and fields numbered
   in brackets; click and type act on a number the last read gave, and answer '' when done or a
   short reason when not. */
(function () {
  // The elements the last read numbered: number 1 is marked[0].
  var marked = [];

  // What kind of thing a person can act on the element is, or '' for none.
  function kind(el) {
    var tag = el.tagName, type = (el.getAttribute('type') || '').toLowerCase();
    var role = el.getAttribute('role');
    if (tag == 'A' && el.hasAttribute('href') || role == 'link') return 'link';
    if (tag == 'BUTTON' || tag == 'SUMMARY' || role == 'button'
        || tag == 'INPUT' && /^(submit|button|reset|image)$/.test(type)) return 'button';
    if (tag == 'INPUT' && (type == 'checkbox' || type == 'radio')) return type;
    if (tag == 'SELECT') return 'choice';
    if (tag == 'INPUT' || tag == 'TEXTAREA'
        || el.isContentEditable && !el.parentElement.isContentEditable) return 'field';
    return '';
  }

  function squeeze(text) {
    return (text || '').replace(/\s+/g, ' ').trim();
  }

  // What a person would call the element: its label, its words, or a hint.
  function name(el) {
    var img = el.querySelector && el.querySelector('img[alt]');
    var said = el.getAttribute('aria-label') || (el.labels && el.labels[0] && el.labels[0].innerText)
      || (/^(INPUT|TEXTAREA|SELECT)$/.test(el.tagName) ? '' : el.innerText)
      || (el.type == 'submit' || el.type == 'button' ? el.value : '') || (img && img.alt)
      || el.getAttribute('placeholder') || el.getAttribute('title') || el.getAttribute('name') || '';
    said = squeeze(said);
    return said.length > 100 ? said.slice(0, 100) + '…' : said;
  }

  // What the element holds now, as it is said after its name.
  function value(el, is) {
    if (is == 'checkbox' || is == 'radio') return el.checked ? ' (checked)' : '';
    if (is == 'choice') return el.selectedOptions[0] ? ' = "' + squeeze(el.selectedOptions[0].text) + '"' : '';
    if (is != 'field') return '';
    if (el.type == 'password') return el.value ? ' = (hidden)' : '';
    var now = squeeze(el.isContentEditable ? el.innerText : el.value);
    return now ? ' = "' + (now.length > 200 ? now.slice(0, 200) + '…' : now) + '"' : '';
  }

  // Adds the element's text to out, with a line break around each block. Visibility is
  // inherited, so each element's own style says whether its words are seen.
  function walk(el, out) {
    if (/^(SCRIPT|STYLE|NOSCRIPT|TEMPLATE|svg)$/.test(el.tagName)) return;
    var style = getComputedStyle(el), seen = style.visibility != 'hidden';
    if (style.display == 'none') return;
    var is = kind(el);
    if (is) {
      if (!seen) return;
      marked.push(el);
      var said = name(el);
      out.push(' [' + marked.length + ' ' + is + (said ? ': ' + said : '') + value(el, is) + '] ');
      return;
    }
    var block = !/^inline/.test(style.display) || el.tagName == 'BR';
    if (block) out.push('\n');
    for (var child = el.firstChild; child; child = child.nextSibling) {
      if (child.nodeType == 1) walk(child, out);
      else if (child.nodeType == 3 && seen) out.push(child.nodeValue.replace(/\s+/g, ' '));
    }
    if (block) out.push('\n');
  }

  function read() {
    marked = [];
    var out = [];
    if (document.body) walk(document.body, out);
    var text = out.join('').split('\n').map(function (line) { return line.replace(/ +/g, ' ').trim(); })
      .join('\n').replace(/\] ([,.;:!?)])/g, ']$1').replace(/\n{3,}/g, '\n\n').trim();
    return { title: document.title, url: location.href, loading: document.readyState != 'complete', text: text };
  }

  // The element with the number the model gave: 3, "3" or "[3]".
  function find(n) {
    var number = String(n).match(/\d+/);
    var el = number && marked[number[0] - 1];
    return el && el.isConnected ? el : null;
  }

  var missing = 'there is no element with that number now: read the page again';

  function click(n) {
    var el = find(n);
    if (!el) return missing;
    el.scrollIntoView({ block: 'center' });
    if (el.focus) el.focus();
    el.click();
    return '';
  }

  function type(n, text, submit) {
    var el = find(n);
    if (!el) return missing;
    var is = kind(el);
    text = String(text == null ? '' : text);
    el.scrollIntoView({ block: 'center' });
    el.focus();
    if (is == 'choice') {
      var options = [].filter.call(el.options, function (o) {
        return squeeze(o.text).toLowerCase().indexOf(squeeze(text).toLowerCase()) >= 0;
      });
      if (!options.length) return 'no choice there says that';
      el.value = options[0].value;
    } else if (is == 'field' && el.isContentEditable) {
      el.innerText = text;
    } else if (is == 'field') {
      // Set through the prototype's setter, so that pages which watch the setter see the change.
      Object.getOwnPropertyDescriptor(Object.getPrototypeOf(el), 'value').set.call(el, text);
    } else {
      return 'that is a ' + is + ', not a field: click it';
    }
    el.dispatchEvent(new Event('input', { bubbles: true }));
    el.dispatchEvent(new Event('change', { bubbles: true }));
    if (submit) {
      // Enter, as a person would press it; a form whose page did not stop that is sent.
      var enter = { key: 'Enter', code: 'Enter', keyCode: 13, which: 13, bubbles: true, cancelable: true };
      var go = el.dispatchEvent(new KeyboardEvent('keydown', enter));
      el.dispatchEvent(new KeyboardEvent('keyup', enter));
      if (go && el.form) el.form.requestSubmit();
    }
    return '';
  }

  window.__torvitiaHand = { read: read, click: click, type: type };
})();
