#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources.

Run by hand after changing a value: python3 tools/make_resources.py
Needs /usr/share/dict/american-english (Debian package wamerican)."""
import os, re, struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
WORDS = '/usr/share/dict/american-english'

def put(name, data):
    os.makedirs(OUT, exist_ok=True)
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)

def shorts(v): return struct.pack('>%dh' % len(v), *v)
def ints(v): return struct.pack('>%di' % len(v), *v)

# --- words: b0 alphabet + letter table, b1 dictionary, b2 bucket index, b3 targets ---------
ABC = bytes(range(65, 91))                 # A..Z; a letter's index is its code - 65
# The word list's licence asks for its notice with every copy.
with open('/usr/share/doc/wamerican/copyright', 'rb') as f:
    put('wordlist-copyright.txt', f.read())
with open(WORDS, encoding='utf-8') as f:
    words = sorted(w.upper() for w in f.read().split('\n') if re.fullmatch('[a-z]{5}', w))
# Word 0 is never restored from a save, so it is a sentinel that no target's letters can form.
assert not words[0].startswith('AA') and all(w.count('A') < 5 for w in words)
words.insert(0, 'AAAAA')
dic, index, prev = bytearray(), [-1] * 26 * 26, ''
for w in words:                            # front coding: shared-prefix byte, then the rest
    p = 0
    while p < 5 and p < len(prev) and prev[p] == w[p]:
        p += 1
    bucket = (ord(w[0]) - 65) * 26 + ord(w[1]) - 65
    if index[bucket] < 0:
        index[bucket] = len(dic)           # offset of the prefix byte of the bucket's 1st word
    dic += bytes([p]) + w[p:].encode()
    prev = w
targets = list(range(1, len(words)))       # every word but the sentinel
b0 = ABC + bytes(62 - len(ABC)) + ints(list(ABC) + [0] * (85 - len(ABC))) + bytes(340)
put('b0', b0)                              # 62: letter table (85 ints), 402: 340 unread bytes
put('b1', bytes(dic))
put('b2', ints(index))
put('b3', shorts(targets))

# --- texts: 124 readUTF strings; plain printable ASCII and \n only -----------------------------
T = {0: 'Yes', 1: 'No', 2: '%1?', 3: 'Select', 4: 'Back', 5: 'Change', 6: 'Exit', 7: 'Resume',
     8: 'On', 9: 'Off', 10: 'Main menu', 11: 'Help', 12: 'Pause', 13: 'About', 14: 'Options',
     15: 'Play', 17: 'Loading', 18: 'Loading...', 21: 'Delete saved data', 23: 'Save and quit',
     24: 'Sound', 25: 'New game', 26: 'Continue', 27: 'Play', 28: 'How to play',
     35: 'Exit the game?', 36: 'Save the game and return to the main menu?',
     37: 'Delete the saved game and the options?', 39: 'Start a new game? The saved game will be lost.',
     40: 'Rebuild five scrambled five-letter words before the time runs out.\n'
         'Left/Right (4/6): choose a letter.\nUp (2): place it.\nDown (8): take it back.\n'
         'Fire (5): check the word. Any dictionary word made of all the letters counts.\n'
         'Right soft key: shuffle.\n1/3: previous/next word.\nLeft soft key: menu.\n'
         'Each word found adds 6 seconds. Find all five for bonus points and five new words.',
     41: 'A word game.\nWord list: SCOWL (Debian wamerican), Copyright 2000-2011 Kevin Atkinson.',
     54: 'Shuffle', 55: 'Menu', 56: 'Give up', 57: 'Skip', 58: 'Give up', 59: 'Skip', 60: 'Skip',
     61: 'Continue', 62: 'Give up', 63: 'Skip', 64: 'Give up', 65: 'Skip', 66: 'Skip',
     68: 'Place some letters first.', 69: 'OK', 71: 'Yes', 72: 'No', 73: 'OK', 74: 'Continue',
     77: 'Version 1.0', 96: 'TIME', 97: 'SCORE', 98: 'Game over', 99: "Time's up!",
     100: 'Skip these words?', 104: 'Give up and see the answers?',
     105: 'Use all five letters!', 106: 'Not in the dictionary!', 117: 'Bonus', 118: 'Time +',
     120: 'You found all five words! Bonus points: %1', 121: 'Play again?'}
assert all(re.fullmatch('[ -~\n]*', t) for t in T.values())
put('l', b''.join(struct.pack('>H', len(t)) + t.encode() for t in (T.get(i, '') for i in range(124))))

# --- images: p palette, g0 all images (blank or one colour), g1 empty --------------------------
def rgb565(c): return (c >> 19 & 31) << 11 | (c >> 10 & 63) << 5 | (c >> 3 & 31)
COLOURS = [0x102060, 0x4040ff, 0x20c020, 0xe02020, 0xa0a0a0, 0xffd905, 0xffffff]
CLEAR, WINDOW, BAR, OK, CANCEL, BACK, TIMEBAR, CURSOR = range(8)   # palette indices, 0 = clear
put('p', bytes([1, len(COLOURS) + 1]) + struct.pack('>%dH' % len(COLOURS), *map(rgb565, COLOURS)))
# (width, height, colour, transforms drawn besides 0, image ids); ids sharing a row share one image
IMAGES = [(9, 12, CLEAR, [], range(0, 11)),        # digits 0-9, time colon 10
          (9, 14, CLEAR, [1, 2, 3], [12]),         # arrows
          (8, 16, BAR, [], [13]),                  # menu highlight bar, tiled
          (9, 10, BACK, [], [14]), (9, 10, CANCEL, [], [16]), (9, 10, OK, [], [18]),  # soft keys
          (16, 16, WINDOW, [], [20]),              # window fill, tiled
          (4, 4, CLEAR, [1, 2, 3], [21, 26]),      # window corners, tray slot marker
          (32, 4, CLEAR, [1, 2, 3], [22]),         # window edges
          (90, 1, CLEAR, [], [23]), (20, 4, CLEAR, [], [24]),
          (5, 5, CLEAR, [4], [27, 28, 29, 30, 31]),               # letter card frame
          (6, 7, CLEAR, [2, 4, 5], [32, 33]),                     # label frame corners
          (6, 6, CLEAR, [2, 4, 5], [34, 40, 41, 42, 43, 44, 45]), # label sides, button frame
          (18, 7, CLEAR, [5], [35, 36]),                          # label edges
          (9, 10, CLEAR, [], [37]), (8, 8, CLEAR, [], [38]), (11, 7, CLEAR, [], [39]),
          (120, 1, TIMEBAR, [], [49]), (9, 4, CURSOR, [], [66]),
          (1, 1, CLEAR, [1, 2, 3, 4, 5, 6, 7], [])]      # every other id, any transform
g0, slot_of, slot = b'', {}, 0
for w, h, colour, variants, ids in IMAGES:
    g0 += struct.pack('>HHB', w, h, 0) + bytes([colour]) * (w * h) + bytes([len(variants)] + variants)
    slot_of.update((i, slot) for i in ids or [None])   # None: the 1x1 blank
    slot += 1 + len(variants)
put('g0', g0)
put('g1', b'')

# --- i: 20 bytes (no bitmap font), 295 shorts C, 74 ints R -------------------------------------
K = lambda code: code + 25                 # key index = key code + 25
UP, DOWN, LEFT, RIGHT, FIRE, LSOFT, RSOFT = map(K, (-1, -2, -3, -4, -5, -21, -22))
D = [K(48 + d) for d in range(10)]         # digits '0'..'9'
C = [UP, D[2], DOWN, D[8], LEFT, D[4], RIGHT, D[6],  # 0 place, 2 take back, 4/6 cursor (in play)
     0, 0, 0, 0, FIRE, D[5],               # 8 unused, 12 submit / continue / dialog OK
     UP, D[2], DOWN, D[8],                 # 14 menu up, 16 menu down
     FIRE, RSOFT, D[5], 0, 0, 0,           # 18 select / yes (18 is also injected at the intro)
     RSOFT, LSOFT, D[5], 0, 0,             # 24 closes the intro: not C[18], so the intro waits
     0, 0, 0, 0]                           # 29, 31 choices 2 and 3: no action in the code
C += [0] * 5                               # 33 text-group probes
C += [0, slot, slot]                       # 38 image groups: 0 = every slot, 1 = none
C += [slot_of.get(i, slot_of[None]) for i in range(92)]  # 41 image id -> slot
# page records: list = 0, title, count, items; text page = 1, title, 1, text
PAGES = {0: [0, 10, 5, 1, 2, 4, 3, 5], 1: [1, 11, 1, 40], 2: [0, 12, 4, 7, 19, 18, 8],
         3: [1, 13, 1, 41], 4: [0, 14, 2, 12, 6], 10: [1, 28, 1, 40], 11: [0, 27, 2, 17, 16]}
pages, offset = [], {}
for screen, record in PAGES.items():
    offset[screen] = len(pages)
    pages += record
C += pages + [0] * (69 - len(pages))
C += [offset.get(s, offset[1]) for s in range(13)]  # 202: screen -> page (unreachable ones: help)
# items: kind (1 open screen, 2 system, 3 game, 4 toggle option byte; 2 and 3 act by item number),
# target (screen, option byte, or 1 = confirm first), state (0 shown, 2 hidden), label text
ITEMS = {1: (3, 0, 0, 15),  2: (1, 1, 0, 11),  3: (1, 3, 0, 13),  4: (1, 4, 0, 14),  # play help about options
         5: (2, 1, 0, 6),   6: (2, 1, 0, 21),  7: (3, 0, 0, 7),   8: (3, 1, 0, 23),  # exit delete resume save&quit
         9: (2, 0, 0, 4),  10: (2, 0, 0, 0),  11: (2, 0, 0, 1),  12: (4, 0, 0, 24),  # back yes no sound
         16: (3, 1, 0, 25), 17: (3, 0, 0, 26), 18: (3, 0, 0, 28), 19: (3, 0, 2, 62)}  # new continue how give-up
C += [v for i in range(20) for v in ITEMS.get(i, (0, 0, 2, 0))]
assert len(C) == 295 and slot <= 97
R = [0] * 74                               # R[0]: offset of the texts in l; (file, offset, length):
R[59:74] = [1, 0, len(dic), 0, 0, len(ABC), 2, 0, 4 * len(index), 3, 0, 2 * len(targets),
            0, 0, 0]                       # dictionary, alphabet, index, targets, unread shorts
put('i', bytes(20) + shorts(C) + ints(R))
print('%d words, %d image slots' % (len(words), slot))
