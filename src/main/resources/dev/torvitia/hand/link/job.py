# The chat's job, run inside OwnJob.Job at the prompt inside.py makes, and driven by JobWire. From
# the asking it builds the model's messages, shows the tools, runs the calls the model makes
# through the Hand, and ends with an answer, an emoticon and, when work is left, what is
# unfinished. Each request to the Hand is one printed line, MARK and its JSON; the Hand's reply
# comes back as code, on('<json>'): {"ok": value} or {"failed": its sentence}.
import json, traceback

MARK = '\x01'
# The most model turns one asking may take before it ends unfinished.
MOST_TURNS = 12

S, N, B = 'string', 'integer', 'boolean'
# Each tool: what it does, its parameters (type, what goes in), and which are needed. The
# parameters are the arguments PhoneTools reads.
EVERYWHERE = {
    'open': ('Open an app on the phone by its name, a web address in your own browser, or "terminal" '
             'for your own Python terminal (no network, no files).',
             {'what': (S, 'an app\'s name as list_apps gives it, a web address, or "terminal"')}, ['what']),
    'list_apps': ('Find the apps on the phone whose names contain the query.',
                  {'query': (S, 'part of a name; empty for all')}, []),
    'list': ('What is open: your own browser\'s tabs, your own terminal and the person\'s app in front, '
             'numbered; or switch to or close one by its number.',
             {'action': (S, 'list, switch or close'), 'number': (N, 'its number in the list')}, ['action']),
    'close': ('Close your own terminal or your own browser window.',
              {'window': (S, '"terminal" or "browser"')}, ['window']),
    'media_control': ('Press a media key.', {'action': (S, 'play_pause, next or previous')}, ['action']),
    'media_status': ('What is playing.', {'player': (S, 'part of a player\'s name; empty for all')}, []),
}
ON_SURFACE = {
    'read': ('Read what is in use now, a part at a time.', {'part': (N, 'which part, from 1')}, []),
    'scroll': ('Scroll what is in use.', {'direction': (S, 'up or down')}, ['direction']),
    'click': ('Click an element that read showed.', {'element': (S, 'the element, as read shows it')},
              ['element']),
    'type': ('Type text into an element, or into your own terminal.',
             {'element': (S, 'the element, as read shows it'), 'text': (S, 'what to type'),
              'submit': (B, 'whether to press Enter after it')}, ['text']),
    'press': ('Press a key, such as Enter, Tab or Escape.', {'key': (S, 'the key')}, ['key']),
    'go': ('Go to a web address in your own browser.', {'where': (S, 'the address')}, ['where']),
}
SEARCH = ('Search the web.', {'words': (S, 'what to search for')}, ['words'])
ANSWER = ('Answer the person; this ends the work on their question.',
          {'text': (S, 'the answer, short and plain'),
           'emoticon': (S, 'your face: a short emoticon such as :) :D ;) :( :O :| or :P'),
           'unfinished': (S, 'only when work is left: what is still to do')}, ['text', 'emoticon'])


def shown(name, tool):
    about, parameters, needed = tool
    return {'type': 'function', 'function': {'name': name, 'description': about, 'parameters': {
        'type': 'object', 'required': needed,
        'properties': {key: {'type': kind, 'description': text} for key, (kind, text) in parameters.items()}}}}


def tools(offered, search):
    named = dict(EVERYWHERE)
    named.update((name, ON_SURFACE[name]) for name in offered if name in ON_SURFACE)
    if search:
        named['search'] = SEARCH
    named['answer'] = ANSWER
    return [shown(name, tool) for name, tool in named.items()]


def prompt(asking):
    profile = asking.get('profile') or {}
    lines = ['You are %s, talking with your person in the chat on %s, their %s phone.'
             % (profile.get('name') or 'their robot', asking.get('name'), asking.get('platform')),
             'Do what they ask with the tools, a step at a time, reading what each one says. '
             'End every time with the answer tool: a short reply and an emoticon for your face. '
             'If you could not finish, say in unfinished what is left.']
    if profile:
        lines.append('About you: ' + json.dumps(profile))
    if asking.get('left_out'):
        lines.append('Not allowed on this phone yet: ' + '; '.join(asking['left_out']) + '.')
    if asking.get('earlier'):
        lines.append('Left unfinished last time: ' + json.dumps(asking['earlier']))
    return '\n'.join(lines)


def arguments(given):
    if isinstance(given, str):
        try:
            given = json.loads(given or '{}')
        except ValueError:
            given = {}
    return given if isinstance(given, dict) else {}


def calls(message, turn):
    """The calls the model made, as (id, name, arguments): structured, or written in its text."""
    made = [(call.get('id') or 'call_%d_%d' % (turn, i), call['function'].get('name', ''),
             arguments(call['function'].get('arguments')))
            for i, call in enumerate(message.get('tool_calls') or [])]
    for i, part in enumerate((message.get('content') or '').split('<tool_call>')[1:]):
        try:
            call = json.JSONDecoder().raw_decode(part.strip())[0]
            made.append(('call_%d_t%d' % (turn, i), call.get('name', ''),
                         arguments(call.get('arguments', call.get('parameters')))))
        except (ValueError, AttributeError):
            pass
    return made


def end(text, face, left=None, request=''):
    ending = {'answer': text, 'emoticon': face or ':)'}
    if left:
        ending['unfinished'] = {'request': request, 'left': left}
    return {'end': ending}


def job(asking):
    request = asking.get('request', '')
    messages = [{'role': 'system', 'content': prompt(asking)}]
    for mine, said in asking.get('history') or []:
        messages.append({'role': 'user' if mine else 'assistant', 'content': said})
    messages.append({'role': 'user', 'content': request})
    for turn in range(MOST_TURNS):
        offered = (yield {'offers': True}).get('ok') or []
        said = yield {'chat': messages, 'shown': tools(offered, asking.get('search'))}
        if 'failed' in said:
            yield end(said['failed'], ':(')
            return
        message = said.get('ok') or {}
        made = calls(message, turn)
        text = (message.get('content') or '').split('<tool_call>')[0].strip()
        if not made:
            yield end(text or 'Sorry, I have no answer to that.', ':)' if text else ':|')
            return
        messages.append({'role': 'assistant', 'content': text, 'tool_calls': [
            {'id': id, 'type': 'function', 'function': {'name': name, 'arguments': json.dumps(given)}}
            for id, name, given in made]})
        for id, name, given in made:
            if name == 'answer':
                yield end(str(given.get('text') or text), given.get('emoticon'), given.get('unfinished'), request)
                return
            if name == 'search':
                reply = yield {'search': str(given.get('words', ''))}
            else:
                reply = yield {'call': name, 'arguments': given}
            result = reply['ok'] if 'ok' in reply else 'refused: ' + reply['failed']
            messages.append({'role': 'tool', 'tool_call_id': id,
                             'content': result if isinstance(result, str) else json.dumps(result)})
    yield end('I ran out of steps before I was done.', ':|', 'the rest of the question', request)


going = None


def step(resume):
    try:
        request = resume()
    except BaseException:
        traceback.print_exc()
        raise SystemExit(1)
    print(MARK + json.dumps(request), flush=True)


def start(text):
    global going
    going = job(json.loads(text))
    step(lambda: next(going))


def on(text):
    step(lambda: going.send(json.loads(text)))
