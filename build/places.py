#!/usr/bin/env python3
"""Writes src/main/assets/places.bin, the place data that LocationData reads through BintexReader
(format: stubs/yuku/bintex/BintexReader.java), from build/places.txt. Verses become ari values:
book << 16 | chapter << 8 | verse, with books numbered from 0 in bk_short's order.
Run from the project's root: python3 build/places.py"""
import re
import struct

shorts = re.search(r'<string-array name="bk_short">(.*?)</string-array>',
                   open('src/main/res/values/strings.xml', encoding='utf-8').read(), re.S).group(1)
book = {name: i for i, name in enumerate(re.findall(r'<item>(.*?)</item>', shorts))}


def value_string(s):
    data = s.encode('utf-8')
    return struct.pack('>BH', 1, len(data)) + data if s else struct.pack('>B', 0)


def ari(ref):
    name, chapter_verse = ref.split(' ')
    chapter, verse = chapter_verse.split(':')
    return book[name] << 16 | int(chapter) << 8 | int(verse)


places = [line.rstrip('\n').split('|') for line in open('build/places.txt', encoding='utf-8')
          if line.strip() and not line.startswith('#')]
out = struct.pack('>H', len(places))
for name, secondary, lat, lon, comment, verses, name_in, secondary_in in places:
    aris = sorted(ari(ref) for ref in verses.split(';'))
    out += value_string(name) + value_string(secondary) + struct.pack('>ff', float(lat), float(lon))
    out += value_string(comment) + struct.pack('>BH', 2, len(aris)) + b''.join(struct.pack('>i', a) for a in aris)
    out += value_string(name_in) + value_string(secondary_in)
open('src/main/assets/places.bin', 'wb').write(out)
