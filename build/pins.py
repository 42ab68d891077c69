#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: pins each AppResources entry that the code names (types color,
dimen, drawable, id, layout, raw, style) to its AppResources value, so the code's numeric ids keep their
values. Ids are declared here too; the other types are pinned once res/ defines them. Run by build/res.sh."""
import glob, os, re

base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
src = os.path.join(base, "src/main/java")
res = os.path.join(base, "src/main/res")
table = open(os.path.join(src, "com/personal/iptv/AppResources.java"), encoding="utf-8").read()
values, kind = {}, None
for line in table.splitlines():
    m = re.search(r"static final class (\w+)", line)
    if m:
        kind = m.group(1)
    m = re.search(r"public static int (\w+) = (\d+);", line)
    if m:
        values[(kind, m.group(1))] = int(m.group(2))

named = set()
for path in glob.glob(os.path.join(src, "**/*.java"), recursive=True):
    if path.endswith("AppResources.java"):
        continue
    text = open(path, encoding="utf-8").read()
    named.update(re.findall(r"AppResources\.(color|dimen|drawable|id|layout|raw|style)\.(\w+)", text))

defined = set()
for path in glob.glob(os.path.join(res, "*/*")):
    folder = os.path.basename(os.path.dirname(path)).split("-")[0]
    name = os.path.basename(path).split(".")[0]
    if folder in ("layout", "drawable", "raw", "color"):
        defined.add((folder, name))
    if folder == "values" and not path.endswith("public.xml"):
        for t, n in re.findall(r'<(color|dimen|style)\s+name="([^"]+)"', open(path, encoding="utf-8").read()):
            defined.add((t, n.replace(".", "_")))
styles = {}
for path in glob.glob(os.path.join(res, "values*/*.xml")):
    for n in re.findall(r'<style\s+name="([^"]+)"', open(path, encoding="utf-8").read()):
        styles[n.replace(".", "_")] = n

out = ['<?xml version="1.0" encoding="utf-8"?>',
       "<!-- Written by build/pins.py: the AppResources ids that the code names keep their values. -->",
       "<resources>"]
for kind, name in sorted(named):
    if (kind, name) not in values:
        continue
    if kind == "id":
        out.append(f'    <item type="id" name="{name}"/>')
    elif (kind, name) not in defined:
        continue
    out.append(f'    <public type="{kind}" name="{styles.get(name, name)}" id="0x{values[(kind, name)]:08x}"/>')
out.append("</resources>")
text = "\n".join(out) + "\n"
dest = os.path.join(res, "values/public.xml")
if not os.path.exists(dest) or open(dest, encoding="utf-8").read() != text:
    open(dest, "w", encoding="utf-8").write(text)
