#!/usr/bin/env python3
"""Writes the placeholder run-time resources under src/main/assets/GameResources/ (replacing that folder).

Standard library only, plus ImageMagick's `convert` and the DejaVu fonts (Debian: apt-get install imagemagick
fonts-dejavu-core) to draw the glyphs and the button words. Every binary file follows the layout the Java loaders read
(lib/interop/NSData: little-endian, string = 1 signed length byte + UTF-8): FinalTexture (.tx),
SceneList (.sc), SoundList (.snd). Art is placeholder: one solid shape per frame.

Run from the project root:  python3 tools/gen_game_resources.py
"""
import colorsys, math, os, shutil, struct, subprocess, sys, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'assets', 'GameResources')
FONT_DIR = '/usr/share/fonts/truetype/dejavu'
MONO_BOLD = os.path.join(FONT_DIR, 'DejaVuSansMono-Bold.ttf')
SANS_BOLD = os.path.join(FONT_DIR, 'DejaVuSans-Bold.ttf')

# ---------------------------------------------------------------- binary writer (NSData reads)
class W:
    def __init__(self): self.b = bytearray()
    def u8(self, v): self.b += struct.pack('<b', v); return self
    def bool(self, v): self.b += bytes([1 if v else 0]); return self
    def i32(self, v): self.b += struct.pack('<i', v); return self
    def f32(self, *v): self.b += struct.pack('<%df' % len(v), *v); return self
    def f64(self, v): self.b += struct.pack('<d', v); return self
    def str(self, s):
        e = s.encode('utf-8')
        assert len(e) <= 127, s
        self.b += bytes([len(e)]) + e; return self
    def raw(self, b): self.b += b; return self

def props(w, items):
    """Properties: int32 count; (string key, byte type, payload)."""
    w.i32(len(items))
    for k, t, v in items:
        w.str(k).u8(t)
        if t == 0: w.i32(v)
        elif t == 1: w.f32(v)
        elif t == 3: w.str(v)
        elif t == 4: w.i32(v[0]).i32(v[1])
        elif t == 9: w.f32(*v)          # a, r, g, b
        elif t == 11: w.i32(len(v)); w.f32(*v)
        else: raise ValueError(t)

# ---------------------------------------------------------------- images
def png(path, w, h, rgba):
    raw = b''.join(b'\0' + bytes(rgba[y * w * 4:(y + 1) * w * 4]) for y in range(h))
    def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0)) \
        + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b'')
    with open(path, 'wb') as f: f.write(data)

def magick(args):
    r = subprocess.run(['convert'] + args, capture_output=True)
    if r.returncode != 0: sys.exit('convert failed: ' + r.stderr.decode())
    return r.stdout

def esc(t):  # text for convert's label: without percent escapes or @file
    t = t.replace('\\', '\\\\').replace('%', '%%')
    return '\\' + t if t.startswith('@') else t

def render_texts(texts, w, h, font, pointsize=None):
    """RGBA bytes of each text, white with a dark shadow, centred in a w x h cell."""
    args = ['-background', 'none', '-fill', 'white', '-font', font, '-size', '%dx%d' % (w, h), '-gravity', 'center']
    if pointsize: args += ['-pointsize', str(pointsize)]
    out = magick(args + ['label:' + (esc(t) if t.strip() else '.') for t in texts] + ['-depth', '8', 'rgba:-'])
    n = w * h * 4
    cells = []
    for i, t in enumerate(texts):
        a = [out[i * n + j * 4 + 3] if t.strip() else 0 for j in range(w * h)]
        px = bytearray(n)
        for y in range(h):
            for x in range(w):
                j = y * w + x
                s = a[(y - 1) * w + x - 1] if x > 0 and y > 0 else 0
                fg = a[j]
                al = fg + s * (255 - fg) // 255
                v = (255 * fg) // al if al else 0
                px[j * 4:j * 4 + 4] = bytes((v, v, v, al))
        cells.append(px)
    return cells

class Image:
    """One texture image, filled with cells: solid shapes, words or glyphs."""
    def __init__(self, name, w, h, cell=16):
        self.name, self.w, self.h, self.cell = name, w, h, cell
        self.px = bytearray(w * h * 4)
        self.cx = self.cy = self.rh = 0
        self.cache = {}
    def alloc(self, cw, ch):
        """Next free cell, filling rows left to right (a row is as tall as its tallest cell)."""
        if self.cx + cw > self.w: self.cx, self.cy, self.rh = 0, self.cy + self.rh, 0
        x, y = self.cx, self.cy
        assert y + ch <= self.h, 'image %s full' % self.name
        self.cx += cw; self.rh = max(self.rh, ch)
        return x, y
    def put(self, x, y, cw, ch, rgba):
        for r in range(ch):
            o = ((y + r) * self.w + x) * 4
            self.px[o:o + cw * 4] = rgba[r * cw * 4:(r + 1) * cw * 4]
    def shape(self, color, kind='rect'):
        """Texture rect (pixels) of a solid rectangle or disc in the given colour."""
        key = (color, kind)
        if key in self.cache: return self.cache[key]
        c = self.cell
        x, y = self.alloc(c, c)
        cell = bytearray(c * c * 4)
        for r in range(c):
            for q in range(c):
                if kind == 'rect': a = 255
                else:
                    d = math.hypot(q + 0.5 - c / 2, r + 0.5 - c / 2)
                    a = int(max(0, min(1, c / 2 - d)) * 255)
                cell[(r * c + q) * 4:(r * c + q) * 4 + 4] = bytes(color) + bytes([a])
        self.put(x, y, c, c, cell)
        # a solid rect samples only its inner half, so linear filtering never reaches a neighbour
        tr = (x + c / 4, y + c / 4, c / 2, c / 2) if kind == 'rect' else (x, y, c, c)
        self.cache[key] = tr
        return tr
    def word(self, text, color, cw=64, ch=32):
        """A word on a solid rounded plate of the given colour (button icons, labels)."""
        x, y = self.alloc(cw, ch)
        txt = render_texts([text], cw - 4, ch - 4, SANS_BOLD)[0]
        cell = bytearray(cw * ch * 4)
        for r in range(ch):
            for q in range(cw):
                o = (r * cw + q) * 4
                if color is not None and 1 <= r < ch - 1 and 1 <= q < cw - 1:
                    cell[o:o + 4] = bytes(color) + b'\xff'
                if 2 <= r < ch - 2 and 2 <= q < cw - 2:
                    t = txt[((r - 2) * (cw - 4) + q - 2) * 4:((r - 2) * (cw - 4) + q - 2) * 4 + 4]
                    a = t[3]
                    if a:
                        base = cell[o:o + 4]
                        cell[o:o + 4] = bytes([(t[i] * a + base[i] * (255 - a)) // 255 for i in range(3)] + [max(a, base[3])])
        self.put(x, y, cw, ch, cell)
        return (x + 1, y + 1, cw - 2, ch - 2)
    def save(self, folder):
        png(os.path.join(folder, self.name + '.png'), self.w, self.h, self.px)

def hsv(h, s=0.65, v=0.75):
    return tuple(int(c * 255) for c in colorsys.hsv_to_rgb(h % 1.0, s, v))

GRAY, BLUE, YELLOW = (110, 110, 110), (40, 90, 200), (230, 190, 40)

# ---------------------------------------------------------------- texture pack (.tx)
class Pack:
    """FinalTexture layout: prefix, Texture, frame-group names, bundles, emitters, emitter bundles."""
    def __init__(self, prefix='/Textures'):
        self.prefix = prefix
        self.images = []
        self.verts = []
        self.groups = []            # list of (frames bytes list, type, fps)
        self.group_names = {}
        self.bundles, self.bundle_names = [], {}
        self.emitters, self.emitter_names = [], {}
        self.ebundles, self.ebundle_names = [], {}
    def image(self, img):
        self.images.append(img); return len(self.images) - 1
    def frame(self, img, rect, tr, shape=True, kind='rect'):
        """A quad (triangle fan) over rect (x, y, w, h), texture rect tr in pixels of image img."""
        im = self.images[img]
        u, v, uw, vh = tr[0] / im.w, tr[1] / im.h, tr[2] / im.w, tr[3] / im.h
        x, y, w, h = rect
        off = len(self.verts)
        self.verts += [(x, y, u, v), (x + w, y, u + uw, v), (x + w, y + h, u + uw, v + vh), (x, y + h, u, v + vh)]
        f = W().i32(img).i32(off).i32(4).f32(x, y, w, h).f32(u, v, uw, vh)
        if shape:
            if kind == 'circle':
                cx, cy, rr = x + w / 2, y + h / 2, min(w, h) / 2
                pts = [(cx + rr * math.cos(a * math.pi / 4), cy + rr * math.sin(a * math.pi / 4)) for a in range(8)]
            else:
                pts = [(x, y), (x + w, y), (x + w, y + h), (x, y + h)]
            f.bool(1).i32(1).i32(len(pts))
            for p in pts: f.f32(*p)
        else:
            f.bool(0)
        return bytes(f.b)
    def group(self, name, frames, gtype=0, fps=1.0):
        self.groups.append((frames, gtype, fps))
        idx = len(self.groups) - 1
        if name: self.group_names[name] = idx
        return idx
    def bundle(self, name, groups):
        self.bundles.append(groups); idx = len(self.bundles) - 1
        if name: self.bundle_names[name] = idx
        return idx
    def emitter(self, name, group):
        """An inert emitter: short life, one particle per 1000 s, so nothing shows and it retires."""
        w = W().bool(0).bool(0).bool(0).f32(0.05, 0, 0).f32(1000, 0).f32(0, 0).u8(0)
        w.f32(0, 0).f32(0, 0).f32(0).f32(0, 0).f32(0).f32(0, 0)
        w.i32(0).i32(group).f32(1, 1, 1, 1).i32(1)
        w.f32(0.1, 0).f32(0).u8(0).f32(0).u8(0).f32(1, 1).u8(0)
        w.f32(0, 0).f32(0, 0).f32(0, 0).f32(0).bool(0)
        w.f32(0, 1, 0, 0, 0).u8(0).f32(0, 0)
        assert len(w.b) == 185
        self.emitters.append(bytes(w.b)); idx = len(self.emitters) - 1
        if name: self.emitter_names[name] = idx
        return idx
    def ebundle(self, name, emitters):
        self.ebundles.append(emitters); idx = len(self.ebundles) - 1
        if name: self.ebundle_names[name] = idx
        return idx
    def write(self, path):
        w = W().str(self.prefix)
        w.i32(len(self.images))
        for im in self.images:
            w.str(im.name + '.png').i32(im.w).i32(im.h).u8(0).bool(0)
        w.u8(0).bool(0).bool(0).bool(0).bool(0)          # triangle fan, no radius/area floats
        w.i32(len(self.verts) * 16)
        for v in self.verts: w.f32(*v)
        w.i32(len(self.groups))
        for frames, t, fps in self.groups:
            w.i32(len(frames))
            for f in frames: w.raw(f)
            w.u8(t).f64(fps)
        def names(d):
            w.i32(len(d))
            for k, i in d.items(): w.str(k).i32(i)
        names(self.group_names)
        w.i32(len(self.bundles))
        for b in self.bundles:
            w.i32(len(b))
            for g in b: w.i32(g)
        names(self.bundle_names)
        w.i32(len(self.emitters))
        for e in self.emitters: w.raw(e)
        names(self.emitter_names)
        w.i32(len(self.ebundles))
        for b in self.ebundles:
            w.i32(len(b))
            for e in b: w.i32(e)
        names(self.ebundle_names)
        with open(path, 'wb') as f: f.write(w.b)

# ---------------------------------------------------------------- shared images and frame groups
def font_image():
    """Fonts.png: glyphs of chars 32-126 and 160-255 in 16x21 cells (DejaVu Sans Mono Bold)."""
    img = Image('Fonts', 256, 256)
    codes = list(range(32, 127)) + list(range(160, 256))
    cells = render_texts([chr(c) for c in codes], 16, 21, MONO_BOLD, 15)
    where = {}
    for c, px in zip(codes, cells):
        x, y = img.alloc(16, 21)
        img.put(x, y, 16, 21, px)
        where[c] = (x, y)
    img.glyphs = where
    return img

def font_frames(pack, img, tw, scale=2.5):
    """256 glyph frames, frame i = char i; chars without a glyph show a space."""
    frames = []
    for c in range(256):
        x, y = img.glyphs.get(c, img.glyphs[32])
        frames.append(pack.frame(img.idx, (0, 0, tw * scale, 21 * scale), (x + (16 - tw) / 2, y, tw, 21), shape=False))
    return frames

MENU_ICONS = ['Achieve-\nments', 'Ad', 'Add', 'Back', 'Campaign', 'Cancel', 'Claim all', 'Collection', 'Continue', 'Facebook',
              'Log in', 'Log out', 'Gift', 'Inventory', 'Leader-\nboards', 'Locked', 'Meta\nupgrade', 'Mine', 'Missions', 'Music',
              'Music off', 'OK', 'Paddle\nspeed', 'Random', 'Remove', 'Restart', 'Settings', 'Sound', 'Sound off', 'Tombs',
              'Upgrades', 'Web']
# button bases: first frame, frame count (disabled, normal, highlighted), size
MENU_BUTTONS = [(32, 3, (240, 240)), (35, 1, (240, 240)), (36, 3, (480, 200)), (39, 3, (180, 180)), (42, 2, (360, 150)),
                (44, 3, (130, 130)), (47, 3, (260, 110))]
STATE_COLORS = [(90, 90, 90), (40, 90, 200), (220, 120, 30)]
# named picture frames (Core.menuFrameMenuElementsImage*, ...) that also serve as button icons: a word on a plate
MENU_IMAGE_WORDS = {50: '!', 51: 'Offline', 64: 'Gift', 79: 'Buy', 81: 'Reward', 83: 'Down', 84: 'Left', 85: 'Right',
                    86: 'Up', 87: 'Rail', 88: 'Wagon', 93: 'Gold', 94: 'Level', 96: 'Shop', 97: 'Look', 98: 'Stop',
                    99: 'Tap', 100: '?', 101: 'Star', 105: 'Item', 119: 'Special', 135: 'Shape', 137: 'Paddle',
                    147: 'Upgrade', 158: 'Ball'}
MENU_SIZES = {59: (300, 90), 60: (300, 90), 61: (300, 90), 62: (300, 90), 63: (300, 90), 75: (600, 40), 115: (600, 40),
              116: (600, 40), 117: (40, 60), 83: (80, 80), 84: (80, 80), 85: (80, 80), 86: (80, 80)}

class MenuArt:
    """The Menu-Elements frame group (buttons, icons, panels), used by MenuTextures and MainTextures."""
    def __init__(self):
        self.shapes = Image('Menu-Global-Elements', 256, 256)
        self.labels = Image('Menu-Global-Elements-Labels', 256, 256)
        self.icon_tr = [self.labels.word(t, None) for t in MENU_ICONS]
        self.soon = self.shapes.word('Coming\nsoon', (70, 70, 70))
        self.pictures = Image('Menu-Global-Elements-Pictures', 256, 256)
        self.picture_tr = {i: self.pictures.word(t, hsv(i * 0.137, 0.55, 0.55)) for i, t in MENU_IMAGE_WORDS.items()}
    def frames(self, pack):
        si, li, pi = pack.image(self.shapes), pack.image(self.labels), pack.image(self.pictures)
        frames = [pack.frame(li, (-60, -30, 120, 60), tr, shape=False) for tr in self.icon_tr]
        for first, n, (w, h) in MENU_BUTTONS:
            if n == 1:          # the coming-soon button has no icon: a word on a grey plate
                frames.append(pack.frame(li, (-w / 2, -w / 4, w, w / 2), self.soon, shape=False)); continue
            for k in range(n):
                col = STATE_COLORS[k] if n > 1 else (70, 70, 70)
                frames.append(pack.frame(si, (-w / 2, -h / 2, w, h), self.shapes.shape(col), shape=False))
        while len(frames) < 180:
            i = len(frames)
            if i in self.picture_tr:
                frames.append(pack.frame(pi, (-60, -30, 120, 60), self.picture_tr[i], shape=False)); continue
            w, h = MENU_SIZES.get(i, (100, 100))
            frames.append(pack.frame(si, (-w / 2, -h / 2, w, h), self.shapes.shape(hsv(i * 0.137, 0.55, 0.8)), shape=False))
        return frames

def solid_group(pack, img, name, n, size, color, kind='rect', origin='center', shape=True, step=0.0):
    """n frames of one solid shape; step > 0 shifts the hue per frame so frames tell apart."""
    w, h = size
    rect = (-w / 2, -h / 2, w, h) if origin == 'center' else (0, 0, w, h)
    frames = []
    for i in range(n):
        c = color if not step else hsv(colorsys.rgb_to_hsv(*[v / 255 for v in color])[0] + step * (i % 16), 0.6, 0.8)
        frames.append(pack.frame(img, rect, img_obj(pack, img).shape(c, kind), shape=shape, kind=kind))
    return pack.group(name, frames)

def img_obj(pack, idx): return pack.images[idx]

def add_image(pack, img):
    img.idx = pack.image(img); return img.idx

def darker(c, f): return tuple(int(v * f) for v in c)
def lighter(c, f): return tuple(int(v + (255 - v) * f) for v in c)

# ---------------------------------------------------------------- the packs
MENU_EMITTERS = ['Campaign-ActiveCheckpoint', 'Campaign-ChamberLock', 'Campaign-ChamberUnlock1', 'Campaign-ChamberUnlock2',
                 'General-Accomplishment', 'General-Accomplishment-Independent', 'General-ActivityIndicator',
                 'Main-GameMode-Unlock', 'Main-Gift-Ready1', 'Main-Gift-Ready2', 'Main-Gift-Remove', 'Main-Mine-Wagon',
                 'MetaUpgrade-Lightning', 'MetaUpgrade-Rack1', 'MetaUpgrade-Rack2', 'MetaUpgrade-Smoke',
                 'MetaUpgrade-Spend-Container-Lightning', 'MetaUpgrade-Spend-Container-Smoke', 'MetaUpgrade-Spend-Energy',
                 'MetaUpgrade-Spend-Explosion1', 'MetaUpgrade-Spend-Explosion2', 'MetaUpgrade-Spend-Explosion3',
                 'Missions-RewardActivation', 'Reward-GoldAndKey', 'Reward-MetaUpgradePoint', 'Tombs-ActiveCheckpoint',
                 'Tombs-ChamberLock', 'Tombs-ChamberUnlock1', 'Tombs-ChamberUnlock2', 'Upgrades-Upgrade']
CAMPAIGN_LEVELS, TOMBS_LEVELS = 240, 192

def chamber_frames(pack, img, base):
    """Chamber frames 0-47: outer (0, 5, 13) large, inner (10-12) medium, marks (15+: status, reward, challenge) small discs."""
    frames = []
    for i in range(48):
        c = hsv(base + i * 0.11, 0.6, 0.8)
        if i in (0, 5, 13): s, k = 130, 'rect'
        elif i in (10, 11, 12): s, k = 96, 'rect'
        elif i < 15: s, k = 70, 'rect'
        else: s, k = 44, 'circle'
        if i == 0: c = (80, 80, 80)          # locked
        frames.append(pack.frame(img, (-s / 2, -s / 2, s, s), img_obj(pack, img).shape(c, k), shape=False))
    return frames

def menu_pack(art, fonts):
    p = Pack()
    si = add_image(p, Image('Menu-Campaign-Elements', 256, 256))
    add_image(p, fonts)
    p.group('Backgrounds', [p.frame(si, (0, 0, 1080, 1920), img_obj(p, si).shape(hsv(0.6 + i * 0.08, 0.5, 0.3)), shape=False) for i in range(16)])
    solid_group(p, si, 'Campaign-Tunnel-TB', 4, (1080, 160), (70, 50, 40), origin='topleft', shape=False)
    solid_group(p, si, 'Menu-CampaignPageThumbnails', CAMPAIGN_LEVELS + 16, (96, 96), (60, 140, 90), shape=False, step=0.031)
    p.group('Menu-Elements', art.frames(p))
    solid_group(p, si, 'Menu-LaunchBonusVeins', 16, (120, 40), (200, 160, 60), shape=False)
    solid_group(p, si, 'Menu-TombsPageThumbnails', TOMBS_LEVELS + 16, (96, 96), (150, 110, 60), shape=False, step=0.029)
    p.group('Menu-FontBase', font_frames(p, fonts, 12))
    p.group('Menu-FontBonus', font_frames(p, fonts, 14))
    # templates of Menu-Campaign.sc / Menu-Tombs.sc: bundle 0 = campaign chamber, 1 = tombs chamber
    p.bundle('Campaign-Level', [p.group('Campaign-Chamber', chamber_frames(p, si, 0.3))])
    p.bundle('Tombs-Level', [p.group('Tombs-Chamber', chamber_frames(p, si, 0.08))])
    e = p.emitter(None, p.group_names['Menu-LaunchBonusVeins'])
    for n in MENU_EMITTERS: p.emitter_names[n] = e
    p.ebundle('LaunchBonus-Veins', [e] * 8)
    return p

BALL_TYPES = {'Ancient-Campaign': (150, 120, 80), 'Ancient-Tombs': (170, 140, 60), 'Plain': (230, 230, 230),
              'Fiery': (240, 80, 30), 'Icy': (120, 210, 250), 'Lightning': (250, 240, 80), 'Overload': (190, 80, 230),
              'Split': (80, 220, 120), 'Persistent': (240, 120, 190)}
BALL_BUNDLES = ['Ancient-Campaign', 'Ancient-Tombs', 'Fiery', 'Icy', 'Lightning', 'Overload', 'Persistent', 'Plain', 'Split']
DESTRUCTION = {'Fiery': (240, 80, 30), 'Icy': (120, 210, 250), 'Lightning': (250, 240, 80), 'Overload': (190, 80, 230),
               'Massive': (140, 140, 150), 'Spiky': (200, 200, 90), 'Lava': (230, 60, 20)}
PADDLE_TYPES = {'Plain': (120, 140, 170), 'Fiery': (210, 70, 40), 'Icy': (90, 190, 230), 'Lightning': (230, 210, 60),
                'Overload': (160, 70, 210)}
POWERUPS = ['Gold', 'Fiery', 'Icy', 'Lightning', 'Massive', 'Overload', 'Speed', 'Split', 'Grinder', 'Side\ncannon',
            'Mine\nspeed', 'Cannon', 'Charge', 'Discharge', 'Expand', 'Lock', 'Magnetic', 'Shrink', 'Slow', 'Bonus']
MAIN_EMITTERS = ['Ball-Effect-Collision', 'Ball-Effect-Detonate', 'Ball-Effect-Regain-Arrive', 'Ball-Effect-Regain-Trail',
                 'Collectable-Key-Acquire', 'Collectable-Tablet-Acquire', 'General-Accomplishment-Independent',
                 'GoldMultiplier-Acquire1', 'GoldMultiplier-Acquire2', 'Missions-RewardActivation', 'UI-ActivityIndicator',
                 'UI-LevelGroupFinished', 'UI-MissionCriteriaMet']
MAIN_EBUNDLES = ['Ball-Effect-ExtraGold', 'Ball-Effect-Fiery', 'Ball-Effect-Icy', 'Ball-Effect-Lightning', 'Ball-Effect-Overload',
                 'Ball-Effect-Massive', 'Ball-Effect-Spiky', 'Ball-Effect-Lava', 'Ball-Sample', 'Collectable-EnergyDroplet',
                 'Collectable-Key', 'Collectable-PowerUp', 'Collectable-Tablet', 'Level'] + \
                ['Paddle-%s-%s' % (t, s) for t in PADDLE_TYPES for s in ('HalfArc', 'FullArc')]

def paddle_frames(p, img, col):
    """Paddle frames 0-20 (Core.mainFrameLevelObjectsPaddle*): 2 left, 3/4 middle (150 wide), 5 right carry shapes."""
    im = img_obj(p, img)
    body, side, glow = col, darker(col, 0.7), lighter(col, 0.5)
    spec = {0: ((-5, -40, 10, 40), glow), 1: ((-20, 15, 40, 20), side), 2: ((-40, -15, 40, 30), side),
            3: ((-75, -15, 150, 30), body), 4: ((-75, -15, 150, 30), body), 5: ((0, -15, 40, 30), side),
            6: ((-15, -45, 30, 30), side), 10: ((-75, -15, 150, 30), (60, 60, 60)), 20: ((-10, 15, 20, 60), side)}
    frames = []
    for i in range(21):
        rect, c = spec.get(i, ((-20, -20, 40, 40), glow))
        frames.append(p.frame(img, rect, im.shape(c), shape=i in (2, 3, 4, 5)))
    return frames

def main_pack(art, fonts):
    p = Pack()
    ui = add_image(p, Image('UI-Elements', 256, 256))
    lab = add_image(p, Image('UI-Labels', 256, 256))
    add_image(p, fonts)
    solid_group(p, ui, 'Effects', 8, (80, 80), (250, 230, 160), kind='circle', shape=False, step=0.07)
    samples = add_image(p, Image('LevelObjects-BallSamples', 64, 64))
    sf = []
    for t in BALL_TYPES.values():
        for k in range(3): sf.append(p.frame(samples, (-30, -30, 60, 60), img_obj(p, samples).shape(t, 'circle'), kind='circle'))
    p.group('LevelObjects-Ball-Samples', sf)
    solid_group(p, ui, 'LevelObjects-Key', 4, (60, 60), (240, 200, 40), kind='circle')
    p.group('LevelObjects-PowerUps', [p.frame(lab, (-55, -27.5, 110, 55), img_obj(p, lab).word(t, hsv(i * 0.09, 0.6, 0.6))) for i, t in enumerate(POWERUPS)])
    solid_group(p, ui, 'LevelObjects-Tablet', 4, (70, 90), (170, 150, 120))
    p.group('Menu-Elements', art.frames(p))
    uif = []
    ui_words = {13: 'Inventory', 14: 'Action bar', 18: 'Pause'}
    ui_sizes = {0: (300, 90), 3: (600, 120), 4: (300, 90), 5: (300, 120), 11: (140, 140), 10: (70, 70)}
    for i in range(24):
        if i in ui_words:
            uif.append(p.frame(lab, (-60, -30, 120, 60), img_obj(p, lab).word(ui_words[i], (40, 90, 200) if i == 18 else None), shape=False))
        else:
            w, h = ui_sizes.get(i, (100, 100))
            uif.append(p.frame(ui, (-w / 2, -h / 2, w, h), img_obj(p, ui).shape(hsv(i * 0.13, 0.5, 0.55)), shape=False))
    p.group('UI-Elements', uif)
    p.group('UI-FontBase', font_frames(p, fonts, 12))
    p.group('UI-FontBonus', font_frames(p, fonts, 14))
    # balls: one image per type (GameData loads the selected one by name); 6 groups of 8 frames
    for name in BALL_BUNDLES:
        bi = add_image(p, Image('LevelObjects-Ball-' + name, 32, 32))
        col = BALL_TYPES[name]
        g = p.group(None, [p.frame(bi, (-20, -20, 40, 40), img_obj(p, bi).shape(col, 'circle'), kind='circle') for _ in range(8)])
        p.bundle('LevelObjects-Ball-BaseType-' + name, [g] * 8)
    for name, col in DESTRUCTION.items():
        g = p.group(None, [p.frame(ui, (-30, -30, 60, 60), img_obj(p, ui).shape(col, 'circle'), kind='circle', shape=False) for _ in range(8)])
        p.bundle('LevelObjects-Ball-DestructionEffect-' + name, [g] * 8)
    for t, col in PADDLE_TYPES.items():
        # group 0 is the paddle itself, group 2 the cannon projectile, the others (beam, shield, charge) a lighter copy
        pj = add_image(p, Image('LevelObjects-Paddle-%s-CannonProjectile' % t, 32, 32))
        proj = p.group(None, [p.frame(pj, (-10, -10, 20, 20), img_obj(p, pj).shape(lighter(col, 0.3), 'circle'), kind='circle') for _ in range(21)])
        extra = None
        for s in ('HalfArc', 'FullArc'):
            pi = add_image(p, Image('LevelObjects-Paddle-%s-%s' % (t, s), 64, 64))
            base = p.group(None, paddle_frames(p, pi, col))
            if extra is None: extra = p.group(None, paddle_frames(p, pi, lighter(col, 0.4)))
            p.bundle('LevelObjects-Paddle-%s-%s' % (t, s), [base, extra, proj, extra, extra, extra, extra, extra])
    e = p.emitter(None, 0)
    for n in MAIN_EMITTERS: p.emitter_names[n] = e
    for n in MAIN_EBUNDLES: p.ebundle(n, [e] * 24)
    return p

def shop_pack():
    p = Pack()
    si = add_image(p, Image('Shop-Elements', 256, 256))
    words = ['Gold'] * 6 + ['Keys'] * 2 + ['Sale'] + ['Offer %d' % i for i in range(1, 8)]
    p.group('Shop-Elements', [p.frame(si, (-60, -30, 120, 60), img_obj(p, si).word(t, hsv(0.12 if t == 'Gold' else 0.55 if t == 'Keys' else 0.95, 0.6, 0.6)), shape=False) for t in words])
    return p

def tablet_pack():
    p = Pack()
    ti = add_image(p, Image('Tablets', 256, 256))
    solid_group(p, ti, 'Tablets', 64, (200, 260), (170, 150, 120), shape=False, step=0.053)
    return p

# ---------------------------------------------------------------- level packs and level scene lists
BRICK_COLORS = {1: (60, 180, 80), 2: (50, 110, 220), 3: (150, 70, 200), 4: (210, 60, 60)}
BASE_TEMPLATES = [('Brick-Simple%dHP-090x090-%s' % (n, c), 'brick', BRICK_COLORS[n], n)
                  for n, c in ((1, 'Green'), (2, 'Blue'), (3, 'Purple'), (4, 'Red'))] + [
    ('Collectable-Gold', 'collect', (240, 200, 40), 0), ('Collectable-Crystal', 'collect', (80, 220, 230), 0),
    ('Collectable-Crystal-Blue', 'collect', (60, 140, 250), 0), ('Collectable-Relic-Blue', 'collect', (200, 170, 110), 0)]
MINE_TEMPLATES = [('Brick-Simple%dHP-090x090-Gray' % n, 'brick', darker((200, 200, 200), 1 - 0.15 * n), n) for n in (1, 2, 3, 4)] + [
    ('Brick-Simple1HP-090x090-H%d-C%d-Gray' % (h, c), 'brick', (150 + 10 * h, 150 + 10 * c, 140), 1)
    for h in (1, 2, 3, 4) for c in (1, 2, 3)] + [
    ('Overlay-Rail', 'overlay', (120, 90, 60), 0), ('Special-Wagon', 'wagon', (150, 100, 60), 0)]

def level_pack(mode, bg_hue, templates):
    p = Pack()
    li = add_image(p, Image('Level-%s-Elements' % mode, 256, 256))
    im = img_obj(p, li)
    solid_group(p, li, 'Effects', 8, (60, 60), (250, 150, 50), kind='circle', shape=False, step=0.05)
    p.group('Background', [p.frame(li, (0, 0, 1080, 1920), im.shape(hsv(bg_hue, 0.5, 0.22)), shape=False)] +
            [p.frame(li, (-45, -45, 90, 90), im.shape(hsv(bg_hue + 0.04 * i, 0.4, 0.4)), shape=False) for i in range(1, 20)])
    solid_group(p, li, 'Background-Challenge', 16, (200, 200), (120, 40, 40), shape=False, step=0.08)
    solid_group(p, li, 'Background-Grinder', 4, (1080, 120), (90, 90, 100), origin='topleft', shape=False)
    solid_group(p, li, 'Background-Conveyor', 4, (1080, 90), (80, 70, 60), origin='topleft', shape=False)
    solid_group(p, li, 'Collectable-Relic-Any', 4, (50, 50), (200, 170, 110), kind='circle', step=0.1)
    solid_group(p, li, 'Debris-TrackBrick', 4, (24, 24), (130, 110, 90), shape=False)
    for s in ('B', 'T'): solid_group(p, li, 'Overlay-Brick-WagonEdge-' + s, 3, (90, 20), (110, 80, 50), shape=False)
    for h in range(1, 5): solid_group(p, li, 'Overlay-Brick-Web-H%d' % h, 3, (90, 90), (210, 210, 210), shape=False)
    e = p.emitter(None, 0)
    p.ebundle('Effects', [e] * 8)
    p.ebundle('Background', [e] * 8)
    objects = p.ebundle(None, [e] * 8)
    out, cache = [], {}
    for name, kind, col, hp in templates:
        if kind == 'brick':
            size, k = (90, 90), 'rect'
            cols = [darker(col, 1 - 0.18 * i) for i in range(hp + 1)] + [(70, 70, 70)] * (7 - hp)
        elif kind == 'collect':
            size, k, cols = (44, 44), 'circle', [col] * 8
        elif kind == 'overlay':
            size, k, cols = (90, 30), 'rect', [col] * 8
        else:
            size, k, cols = (140, 90), 'rect', [col] * 8
        w, h = size
        gs = []
        for c in cols[:hp + 2 if kind == 'brick' else 6]:
            key = (c, k, size)
            if key not in cache: cache[key] = p.group(None, [p.frame(li, (-w / 2, -h / 2, w, h), im.shape(c, k), kind=k) for _ in range(2)])
            gs.append(cache[key])
        out.append((name, p.bundle(None, gs), objects))
    return p, out

def scene_list(base, templates, scenes, flags=(0, 0, 0, 1, 0)):
    """SceneList layout. scenes: (size, properties, objects); object = (template, x, y, props, neighbours, marked)."""
    w = W().str(base)
    for f in flags: w.bool(f)
    w.i32(len(templates))
    for name, bundle, ebundle in templates:
        w.str(name).i32(bundle).i32(-1).i32(ebundle).i32(0).i32(0)
    w.i32(0)                                            # no link templates
    blocks = []
    for size, sprops, objs in scenes:
        b = W().f32(*size)
        props(b, sprops)
        b.i32(len(objs))
        for t, x, y, oprops, nb, mk in objs:
            b.i32(t).f32(x, y).f32(0).i32(0)
            if flags[3]: props(b, oprops)
        for t, x, y, oprops, nb, mk in objs:
            if flags[0] or flags[1]:
                b.i32(len(nb)); [b.i32(n) for n in nb]
                if flags[2]: b.i32(len(mk)); [b.i32(n) for n in mk]
            b.bool(0)                                   # no cut
        b.i32(0)                                        # no links
        blocks.append(bytes(b.b))
    w.i32(len(blocks))
    off = 0
    for bl in blocks: w.i32(off); off += len(bl)
    for bl in blocks: w.raw(bl)
    return bytes(w.b)

def level_objects(i, simple):
    """A few bricks for level i: one row, 3-7 bricks, HP type rotating with the level."""
    n = 3 + i % 5
    objs = []
    for j in range(n):
        hp = (i + j) % 4 if i > 2 else 0
        objs.append((simple[hp], 540 + (j - (n - 1) / 2) * 110, 420 + 110 * (j % 2), [], [], []))
    return objs

# ---------------------------------------------------------------- menu scene lists
# Profile.campaignLevelGroups / tombsLevelGroups level counts (Profile.java:83-125); a campaign pack ends with its
# 6-level special group (ball count 0); the tombs packs are cut every 14-15 groups (a choice: the code has no split).
CAMPAIGN_GROUPS = [1, 1, 1, 1, 1, 2, 1, 2, 2, 2, 3, 3, 1, 3, 6, 1, 2, 3, 2, 3, 4, 3, 2, 4, 6, 1, 3, 3, 2, 5, 3, 3, 4, 6,
                   1, 2, 4, 3, 3, 5, 2, 4, 6, 3, 1, 4, 2, 4, 3, 1, 3, 3, 6, 1, 2, 4, 3, 3, 3, 4, 4, 6, 1, 2, 4, 3, 3, 2,
                   5, 4, 6, 4, 2, 2, 4, 2, 5, 1, 4, 6]
CAMPAIGN_SPECIAL_AFTER = [14, 24, 33, 42, 52, 61, 70, 79]
TOMBS_GROUPS = [(3, 2), (2, 2), (1, 0), (2, 2), (3, 3), (1, 0), (3, 3), (1, 0), (3, 2), (2, 2), (1, 0), (2, 2), (3, 3), (1, 0),
                (2, 2), (1, 0), (3, 2), (2, 2), (2, 2), (1, 0), (4, 3), (2, 1), (2, 2), (1, 0), (1, 1), (1, 0), (3, 2), (4, 3),
                (2, 2), (1, 0), (3, 2), (2, 2), (1, 0), (3, 2), (2, 2), (1, 0), (4, 4), (1, 0), (2, 1), (1, 0), (4, 3), (3, 2),
                (1, 0), (4, 3), (3, 2), (1, 0), (4, 4), (1, 0), (2, 1), (4, 3), (1, 0), (2, 2), (1, 0), (3, 3), (2, 2), (1, 0),
                (3, 2), (2, 2), (3, 3), (1, 0), (3, 3), (1, 0), (2, 1), (3, 2), (1, 0), (4, 3), (3, 1), (1, 0), (4, 4), (1, 0),
                (2, 2), (4, 3), (1, 0), (6, 5), (1, 0), (4, 3), (1, 0), (1, 0), (1, 0), (5, 4), (4, 3), (1, 0), (5, 5), (1, 0),
                (5, 4), (1, 0)]   # (level count, action-bar uses); single levels without action bar are marked special
TOMBS_PACK_STARTS = [0, 14, 28, 42, 57, 72, 86]
# Tombs level properties by level index: the first level has the challenge that no ball may be lost
# (Enums.LevelChallengeType.chDoNotLooseAnyBalls, 3)
TOMBS_CHALLENGES = {0: [('Level-Challenge-Type', 0, 3)]}
assert sum(CAMPAIGN_GROUPS) == CAMPAIGN_LEVELS and sum(c for c, _ in TOMBS_GROUPS) == TOMBS_LEVELS

def link(objs, a, b):
    for i, j in ((a, b), (b, a)):
        objs[i][4].append(j); objs[i][5].append(j)

def overview_page(n, props_of):
    """Page 0: one chamber per pack in a vertical chain at x = 540 (the start is the lowest)."""
    objs = [[0, 540.0, 1750.0 - 190 * i, props_of(i), [], []] for i in range(n)]
    for i in range(n - 1): link(objs, i, i + 1)
    return ((1080, 1920), [], [tuple(o) for o in objs])

def campaign_page(regular, special):
    """A chain of the pack's regular chambers snaking up from (540, 1750), each special a dead end beside it.

    CampaignMenuPage numbers the dead ends from the top of the page's range down, the first one it reaches
    (the end of the chain, which must be the page's first object) using up the top number without taking it;
    the rest of the chain is then numbered upward from the start chamber.
    """
    cols = [240, 390, 540, 690, 840]
    pos, row, x_i, d = [], 0, 2, 1
    for k in range(regular):
        pos.append((cols[x_i], 1750.0 - 200 * row))
        if k + 1 < regular:
            if 0 <= x_i + d < 5: x_i += d
            else: row += 1; d = -d
    spots = []
    for k in range(regular - 2, 0, -1):
        x, y = pos[k]
        if x in (240, 840) and len(spots) < special:
            spots.append((k, (90 if x == 240 else 990, y)))
    assert len(spots) == special, (regular, special)
    order = [regular - 1] + list(range(regular - 1))      # chain end first, then the chain from the start
    at = {k: i for i, k in enumerate(order)}
    objs = [[0, float(pos[k][0]), pos[k][1], [], [], []] for k in order]
    for k in range(regular - 1): link(objs, at[k], at[k + 1])
    for k, (x, y) in spots:
        objs.append([0, float(x), y, [], [], []])
        link(objs, at[k], len(objs) - 1)
    return ((1080, 1920), [], [tuple(o) for o in objs])

def campaign_menu():
    scenes = [overview_page(8, lambda i: [('SubPageIndex', 0, i + 1), ('DisplayedSubPageIndex', 0, i + 1)])]
    start = 0
    for end in CAMPAIGN_SPECIAL_AFTER:
        scenes.append(campaign_page(sum(CAMPAIGN_GROUPS[start:end]), CAMPAIGN_GROUPS[end]))
        start = end + 1
    return scene_list('MenuTextures.tx', [('Campaign-Level', 0, -1)], scenes, (1, 0, 1, 1, 0))

def tombs_page(groups):
    """Each level group is a chain of chambers; the chains follow each other in a snake of 7 columns."""
    objs, k = [], 0
    for g, (count, uses) in enumerate(groups):
        for j in range(count):
            row, c = divmod(k, 7)
            x = 90 + 150 * (c if row % 2 == 0 else 6 - c)
            p = [('IsSpecial', 0, 1 if count == 1 and uses == 0 else 0)]
            if j == 0: p.append(('GroupIndex', 0, g))
            objs.append([0, float(x), 1750.0 - 190 * row, p, [], []])
            if j: link(objs, k - 1, k)
            k += 1
    return ((1080, 1920), [], [tuple(o) for o in objs])

def tombs_menu():
    n = len(TOMBS_PACK_STARTS) - 1
    scenes = [overview_page(n, lambda i: [('SubPageIndex', 0, i + 1), ('SubPageKeyCount', 0, 5 * i),
                                          ('OverlayTint', 9, (1.0,) + tuple(c / 255 for c in hsv(i / n, 0.5, 0.9))),
                                          ('OverlayRotation', 1, 0.0)])]
    for a, b in zip(TOMBS_PACK_STARTS, TOMBS_PACK_STARTS[1:]):
        scenes.append(tombs_page(TOMBS_GROUPS[a:b]))
    return scene_list('MenuTextures.tx', [('Tombs-Level', 1, -1)], scenes, (1, 0, 1, 1, 0))

# ---------------------------------------------------------------- sounds and shaders
def wav(path, rate=48000, secs=0.08):
    n = int(rate * secs)
    s = b''.join(struct.pack('<h', int(12000 * math.sin(2 * math.pi * 880 * i / rate) * (1 - i / n) ** 2)) for i in range(n))
    with open(path, 'wb') as f:
        f.write(b'RIFF' + struct.pack('<I', 36 + len(s)) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, rate, rate * 2, 2, 16)
                + b'data' + struct.pack('<I', len(s)) + s)

def sound_list():
    """SoundList: one sound (unknown keys fall back to it) and no groups."""
    w = W().i32(1).str('Common-ButtonClick').str('Sounds/Common-ButtonClick.caf')
    w.i32(-1).f32(1.0).i32(-1).i32(-1).i32(0).f32(0.05).bool(0)
    w.i32(0)
    return bytes(w.b)

VSH = """attribute vec2 a_position;
attribute vec2 a_texCoord0;
uniform mat4 u_modelViewProjectionMatrix;
varying vec2 v_texCoord0;
void main()
{
    v_texCoord0 = a_texCoord0%s;
    gl_Position = u_modelViewProjectionMatrix * vec4(a_position, 0.0, 1.0);
}
"""
FSH = """precision mediump float;
uniform sampler2D u_texture0;
uniform vec4 u_tintColor0;
varying vec2 v_texCoord0;
void main()
{
    vec4 c = texture2D(u_texture0, v_texCoord0);
    gl_FragColor = %s;
}
"""
SHADERS = {
    'Color': ("""attribute vec2 a_position;
uniform mat4 u_modelViewProjectionMatrix;
void main()
{
    gl_Position = u_modelViewProjectionMatrix * vec4(a_position, 0.0, 1.0);
}
""", """precision mediump float;
uniform vec4 u_tintColor0;
void main()
{
    gl_FragColor = u_tintColor0;
}
"""),
    'Texture': (VSH % '', FSH % 'c * u_tintColor0'),
    'TextureBackground': (VSH.replace('varying', 'uniform vec2 u_textureOffset0;\nvarying') % ' + u_textureOffset0', FSH % 'c * u_tintColor0'),
    'TextureBackgroundLava': (VSH.replace('varying', 'uniform vec2 u_textureOffset0;\nvarying') % ' + u_textureOffset0', FSH % 'c * u_tintColor0'),
    'TextureCoverage': (VSH % '', FSH % 'c * u_tintColor0'),
    'TextureGrayscale': (VSH % '', FSH % 'vec4(vec3(dot(c.rgb, vec3(0.299, 0.587, 0.114))), c.a) * u_tintColor0'),
    'TextureLighting': (VSH % '', FSH % 'c * u_tintColor0'),
    'TextureLightingGlobal': (VSH % '', FSH % 'c * u_tintColor0'),
    'TextureMask': (VSH % '', FSH % 'c * u_tintColor0'),
}

# ---------------------------------------------------------------- main
def main():
    if os.path.isdir(ROOT): shutil.rmtree(ROOT)
    for d in ('Textures', 'Shaders', 'Sounds48000'): os.makedirs(os.path.join(ROOT, d))
    tex = os.path.join(ROOT, 'Textures')
    fonts, art = font_image(), MenuArt()
    packs = {'MenuTextures.tx': menu_pack(art, fonts), 'MainTextures.tx': main_pack(art, fonts),
             'ShopTextures.tx': shop_pack(), 'TabletTextures.tx': tablet_pack()}
    simple = [0, 1, 2, 3]
    for mode, hue_, tpl, count, extra in (('Campaign', 0.6, BASE_TEMPLATES, CAMPAIGN_LEVELS, None),
                                          ('Tombs', 0.1, BASE_TEMPLATES, TOMBS_LEVELS, None),
                                          ('Mine', 0.05, BASE_TEMPLATES + MINE_TEMPLATES, 0, True)):
        pack, templates = level_pack(mode, hue_, tpl)
        packs['Level-%s.tx' % mode] = pack
        if not extra:
            props = TOMBS_CHALLENGES if mode == 'Tombs' else {}
            scenes = [((1080, 1920), props.get(i, []), level_objects(i, simple)) for i in range(count)]
        else:
            scenes = mine_scenes({t[0]: i for i, t in enumerate(templates)})
        with open(os.path.join(ROOT, '%s.sc' % mode), 'wb') as f:
            f.write(scene_list('Level-%s.tx' % mode, templates, scenes))
    written = set()
    for name, pack in packs.items():
        pack.write(os.path.join(ROOT, name))
        for im in pack.images:
            if im.name not in written: im.save(tex); written.add(im.name)
    with open(os.path.join(ROOT, 'Menu-Campaign.sc'), 'wb') as f: f.write(campaign_menu())
    with open(os.path.join(ROOT, 'Menu-Tombs.sc'), 'wb') as f: f.write(tombs_menu())
    with open(os.path.join(ROOT, 'AllSounds.snd'), 'wb') as f: f.write(sound_list())
    wav(os.path.join(ROOT, 'Sounds48000', 'Common-ButtonClick.wav'))
    for name, (v, fr) in SHADERS.items():
        for ext, src in (('vsh', v), ('fsh', fr)):
            assert len(src) < 1024
            with open(os.path.join(ROOT, 'Shaders', '%s.%s' % (name, ext)), 'w') as f: f.write(src)

def mine_scenes(t):
    """Scene 0 is the base level; then a first stripe, a rail stripe, two stripes and one island (MineLevelInst)."""
    gray = [t['Brick-Simple%dHP-090x090-Gray' % n] for n in (1, 2, 3, 4)]
    def row(y, n, hp=0, x0=45): return [(gray[(hp + j) % 4], x0 + 90 * j, y, [], [], []) for j in range(n)]
    prob = ('Level-StripeProbability', 11, [0.0, 1.0, 100000.0, 1.0])
    return [((1080, 1920), [], row(405, 12, 0)[::2]),
            ((1080, 180), [('Level-Special-First', 0, 1)], row(45, 12)),
            ((1080, 180), [('Level-Special-Rail', 0, 1)], row(45, 4) + [(t['Overlay-Rail'], 540, 135, [], [], [])]),
            ((1080, 180), [prob], row(45, 12, 1)[::3]),
            ((1080, 180), [prob], row(135, 12, 2)[1::3]),
            ((270, 180), [('Level-IslandProbability', 11, [0.0, 1.0, 100000.0, 1.0]), ('Level-IslandGroup', 0, 0),
                          ('Level-IslandWallSpacing', 4, (1, 1)), ('Level-IslandCollectableBrickCount', 4, (0, 0)),
                          ('Level-IslandCollectableBrickSuffix', 3, 'Blue')],
             [(gray[0], 45 + 90 * (j % 3), 45 + 90 * (j // 3), [], [], []) for j in range(6)])]

if __name__ == '__main__':
    main()
