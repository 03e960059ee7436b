# The driver Inside runs Python with: it makes the interpreter a prompt. Its standard input
# carries frames: a kind byte, a 4-byte big-endian length, then that many bytes. 'c' is code,
# run as at Python's prompt, with an expression's value shown; 'i' is what running code reads
# with input(); 'x' interrupts what runs, as Control+C does. The prompt shows whenever it waits
# for code.
import ast, builtins, io, os, queue, signal, struct, sys, threading, traceback

codes, typed = queue.Queue(), queue.Queue()


def reading():
    frames = sys.stdin.buffer
    while True:
        head = frames.read(5)
        if len(head) < 5:
            break
        data = frames.read(struct.unpack('>I', head[1:])[0]).decode('utf-8', 'replace')
        if head[:1] == b'c':
            codes.put(data)
        elif head[:1] == b'i':
            typed.put(data)
        elif head[:1] == b'x':
            os.kill(os.getpid(), signal.SIGINT)
    codes.put(None)
    typed.put('')


class Typed(io.TextIOBase):
    """What running code reads: the lines sent while it runs."""

    def __init__(self):
        self.left = ''

    def readable(self):
        return True

    def readline(self, size=-1):
        while '\n' not in self.left:
            more = typed.get()
            if not more:
                break
            self.left += more
        line, newline, self.left = self.left.partition('\n')
        return line + newline

    def read(self, size=-1):
        return self.readline()


def run(source, names):
    try:
        tree = ast.parse(source, '<terminal>', 'exec')
    except SyntaxError:
        traceback.print_exc(limit=0)
        return
    last = tree.body.pop() if tree.body and isinstance(tree.body[-1], ast.Expr) else None
    exec(compile(tree, '<terminal>', 'exec'), names)
    if last is not None:
        value = eval(compile(ast.Expression(last.value), '<terminal>', 'eval'), names)
        if value is not None:
            names['_'] = value
            print(repr(value))


def main():
    threading.Thread(target=reading, daemon=True).start()
    sys.stdin = Typed()
    names = {'__name__': '__main__', '__builtins__': builtins}
    print('Python %s, with no shell, no network and no files.' % sys.version.split()[0])
    while True:
        try:
            sys.stdout.write('>>> ')
            sys.stdout.flush()
            source = codes.get()
            if source is None:
                break
            run(source, names)
        except KeyboardInterrupt:
            print('\nKeyboardInterrupt')
        except SystemExit:
            break
        except BaseException:
            kind, value, trace = sys.exc_info()
            traceback.print_exception(kind, value, trace.tb_next)


main()
