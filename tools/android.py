#!/usr/bin/env python3
"""Android-on-Maven helper (Python 3 stdlib only).

  python3 tools/android.py lock [pom.xml]          (maintenance, when versions change)
      Resolves the dependency graph of the roots listed in pom.xml between "android-roots:"
      and "-->" the way Gradle would (highest version wins; exact ranges [2.8.7,2.8.7] read
      as 2.8.7; a dependency's POM <dependencyManagement>/imported BOM = version constraint;
      Kotlin-multiplatform roots replaced by their -android/-jvm artifact; jar/aar taken from
      each POM's <packaging>) and rewrites the block between <!-- BEGIN android-lock --> and
      <!-- END android-lock --> with one flat, non-transitive <dependency> per artifact.
      Roots after a "test:" line go to test scope; "!g:a" drops an artifact. POMs missing
      from ~/.m2 are fetched with `mvn dependency:get`.

  python3 tools/android.py res <basedir> <builddir>  (run by exec-maven-plugin, generate-sources)
      * reads the AAR lists written by maven-dependency-plugin:build-classpath
        (<builddir>/android/aars-main.txt, aars-test.txt) and unzips each AAR's classes.jar
        (+ libs/*.jar) into <builddir>/classes (test-only AARs: <builddir>/test-classes);
        AndroidManifest.xml/res/assets go to <builddir>/android/aar/<name>/
      * aapt (Debian, v1) over: [generated public.xml] + src/main/res + every AAR res/
        (--auto-add-overlay), -I /usr/share/android-framework-res/framework-res.apk
        -> <builddir>/android/resources.ap_ and non-final R.java for the app package and
        every AAR package (--extra-packages) -> <builddir>/generated-sources/r
      * fixed ids: if the app has a hand-written R.java and res/ holds no <public>, a
        public.xml is generated from it, so aapt assigns exactly those ids; a hand-written
        R.java is never generated twice, its ids are compared with the table
      * writes <builddir>/test-classes/com/android/tools/test_config.properties for Robolectric
"""
import io, os, re, subprocess, sys, zipfile, shutil, hashlib
import xml.etree.ElementTree as ET

M2 = os.path.expanduser(os.environ.get("M2_REPO", "~/.m2/repository"))
NS = "{http://maven.apache.org/POM/4.0.0}"


# ---------------------------------------------------------------- versions
def vkey(v):
    parts = re.split(r"[.\-]", v)
    out = []
    qual = {"alpha": -4, "a": -4, "beta": -3, "b": -3, "milestone": -2, "m": -2, "rc": -1, "cr": -1}
    for p in parts:
        m = re.match(r"^(\d+)(.*)$", p)
        if m:
            out.append((1, int(m.group(1)), ""))
            if m.group(2):
                q = re.match(r"([a-z]+)(\d*)", m.group(2).lower())
                out.append((0, qual.get(q.group(1), 0) if q else 0, m.group(2)))
        else:
            q = re.match(r"([a-z]+)(\d*)", p.lower())
            if q and q.group(1) in qual:
                out.append((0, qual[q.group(1)], int(q.group(2) or 0)))
            else:
                out.append((0, 0, p))  # other qualifiers ("android", "jre") ~ release
    # release (no qualifier) > alpha/beta/rc
    while out and out[-1][0] == 1 and out[-1][1] == 0:
        out.pop()
    return [(a, b, str(c)) for a, b, c in out]


def vmax(a, b):
    if a is None:
        return b
    if b is None:
        return a
    return a if vkey(a) >= vkey(b) else b


def plain_version(v):
    v = v.strip()
    if v[:1] in "[(":
        lo, _, hi = v[1:-1].partition(",")
        return (lo or hi).strip()
    return v


# ---------------------------------------------------------------- poms
def m2path(g, a, v, ext, classifier=None):
    name = f"{a}-{v}" + (f"-{classifier}" if classifier else "") + f".{ext}"
    return os.path.join(M2, *g.split("."), a, v, name)


def fetch(g, a, v, ext):
    p = m2path(g, a, v, ext)
    if not os.path.exists(p):
        subprocess.run(["mvn", "-q", "-B", "dependency:get", "-Dtransitive=false",
                        f"-Dartifact={g}:{a}:{v}:{ext}"], stdout=subprocess.DEVNULL,
                       stderr=subprocess.DEVNULL)
    return p if os.path.exists(p) else None


_poms = {}


def pom(g, a, v):
    key = (g, a, v)
    if key in _poms:
        return _poms[key]
    p = fetch(g, a, v, "pom")
    if not p:
        raise SystemExit(f"cannot fetch POM {g}:{a}:{v}")
    root = ET.parse(p).getroot()
    t = lambda e, n: (e.findtext(NS + n) or "").strip() if e is not None else ""
    props, dm = {}, {}
    par = root.find(NS + "parent")
    if par is not None:
        pp = pom(t(par, "groupId"), t(par, "artifactId"), t(par, "version"))
        props.update(pp["props"]); dm.update(pp["dm"])
    props.update({"project.groupId": g, "project.artifactId": a, "project.version": v,
                  "pom.version": v, "version": v, "groupId": g})
    if par is not None:
        props["project.parent.version"] = t(par, "version")
    pe = root.find(NS + "properties")
    if pe is not None:
        for c in pe:
            props[c.tag.replace(NS, "")] = (c.text or "").strip()

    def sub(s):
        for _ in range(5):
            s2 = re.sub(r"\$\{([^}]+)\}", lambda m: props.get(m.group(1), m.group(0)), s)
            if s2 == s:
                break
            s = s2
        return s

    def deps(parent):
        out = []
        if parent is None:
            return out
        for d in parent.findall(NS + "dependency"):
            excl = [(t(x, "groupId"), t(x, "artifactId"))
                    for x in d.findall(f"{NS}exclusions/{NS}exclusion")]
            out.append(dict(g=sub(t(d, "groupId")), a=sub(t(d, "artifactId")),
                            v=sub(t(d, "version")), type=t(d, "type") or "jar",
                            scope=t(d, "scope") or "", optional=t(d, "optional") == "true",
                            classifier=t(d, "classifier"), excl=excl))
        return out

    own_dm = deps(root.find(f"{NS}dependencyManagement/{NS}dependencies"))
    for d in own_dm:
        if d["scope"] == "import":
            continue
        dm[(d["g"], d["a"])] = d
    res = dict(packaging=t(root, "packaging") or "jar", props=props, dm=dm, own_dm=own_dm,
               deps=deps(root.find(NS + "dependencies")))
    _poms[key] = res
    return res


# ---------------------------------------------------------------- resolve
WHY = {}
# Gradle aligns these through Gradle-module-metadata constraints that POMs do not carry
FAMILIES = [("org.jetbrains.kotlin", re.compile(r"kotlin-stdlib(-jdk7|-jdk8)?$"))]


def family(k):
    g, a = k
    for fg, rx in FAMILIES:
        if g == fg and rx.match(a):
            return (g, "@" + rx.pattern)
    m = re.match(r"(.*)-(android|jvm)$", a)   # KMP platform artifact belongs to its root
    return (g, m.group(1)) if m else k

def resolve(roots, boms):
    constraint = {}          # (g,a) -> version (platform/BOM + same-group alignment)
    for g, a, v in boms:
        for d in pom(g, a, v)["own_dm"]:
            if d["v"]:
                constraint[(d["g"], d["a"])] = vmax(constraint.get((d["g"], d["a"])), plain_version(d["v"]))
    selected = {}
    for _ in range(30):
        requested = {}
        align = {}
        reached = set()
        queue = []
        for g, a, v in roots:
            v = v or constraint.get((g, a))
            if not v:
                raise SystemExit(f"no version for root {g}:{a}")
            requested.setdefault((g, a), set()).add(v)
            queue.append(((g, a), ()))
        seen = set()
        while queue:
            ga, excl = queue.pop(0)
            if ga in seen:
                continue
            seen.add(ga)
            reached.add(ga)
            v = selected.get(ga) or max(requested[ga], key=vkey)
            p = pom(ga[0], ga[1], v)
            for d in p["own_dm"]:   # Gradle constraints are published as POM dependencyManagement
                if not d["v"]:
                    continue
                if d["scope"] == "import":   # e.g. kotlinx-coroutines-bom: a Gradle platform
                    for b in pom(d["g"], d["a"], plain_version(d["v"]))["own_dm"]:
                        if b["v"]:
                            k = (b["g"], b["a"])
                            align[k] = vmax(align.get(k), plain_version(b["v"]))
                    continue
                k = (d["g"], d["a"])
                align[k] = vmax(align.get(k), plain_version(d["v"]))
            for d in p["deps"]:
                if d["scope"] in ("test", "provided", "system", "import") or d["optional"]:
                    continue
                k = (d["g"], d["a"])
                if any((eg in ("*", k[0])) and (ea in ("*", k[1])) for eg, ea in excl):
                    continue
                dv = d["v"] or (p["dm"].get(k) or {}).get("v", "")
                if not dv:
                    raise SystemExit(f"no version for {k} in {ga}:{v}")
                requested.setdefault(k, set()).add(plain_version(dv))
                WHY.setdefault(k, set()).add(f"{ga[0]}:{ga[1]}:{v}")
                queue.append((k, tuple(excl) + tuple(d["excl"])))
        new = {}
        for k in reached:
            v = max(requested[k], key=vkey)
            v = vmax(v, constraint.get(k))
            v = vmax(v, align.get(k))
            new[k] = v
        fam = {}
        for k, v in new.items():
            fam[family(k)] = vmax(fam.get(family(k)), v)
            if family(k) != k and family(k) in new:   # root GA is itself part of its family
                fam[family(k)] = vmax(fam[family(k)], new[family(k)])
        for k in new:   # align KMP platform artifacts with their root, kotlin-stdlib-jdk7/8 with stdlib
            f = family(k)
            new[k] = vmax(new[k], fam[f])
            if f in constraint:
                new[k] = vmax(new[k], constraint[f])
            if f in align:
                new[k] = vmax(new[k], align[f])
        if new == selected:
            break
        selected = new
    return selected


def artifact_type(g, a, v):
    p = pom(g, a, v)
    for d in p["deps"]:   # Kotlin-multiplatform root: real code lives in <a>-android / <a>-jvm
        if d["g"] == g and d["a"] in (a + "-android", a + "-jvm") and plain_version(d["v"]) == v:
            return None
    pk = p["packaging"]
    if pk == "pom":
        return None
    return "aar" if pk == "aar" else "jar"


def lock(pom_path):
    text = open(pom_path).read()
    m = re.search(r"android-roots:(.*?)-->", text, re.S)
    roots, boms, skip, test_roots = [], [], set(), []
    cur = roots
    for line in m.group(1).splitlines():
        line = line.split("#")[0].strip()
        if line.lower().startswith("test:"):
            cur = test_roots          # roots below are only for the test class path
            continue
        if not re.match(r"^!?[\w.\-]+:[\w.\-]+", line):
            continue
        if line.startswith("!"):
            skip.add(line[1:].strip())
            continue
        parts = line.split()
        ga = parts[0].split(":")
        g, a, v = ga[0], ga[1], (ga[2] if len(ga) > 2 else None)
        (boms if "bom" in parts[1:] else cur).append((g, a, v))
    sel = resolve(roots, boms)
    test_sel = resolve(roots + test_roots, boms) if test_roots else {}
    for k, v in sorted(test_sel.items()):
        if k in sel and sel[k] != v:
            print(f"WARNING: test roots want {k[0]}:{k[1]}:{v}, main class path keeps {sel[k]}")
    lines = []
    entries = [(k, v, "") for k, v in sel.items()] + \
              [(k, v, "test") for k, v in test_sel.items() if k not in sel]
    for (g, a), v, scope in sorted(entries, key=lambda e: (e[2], e[0])):
        if f"{g}:{a}" in skip:
            continue
        ty = artifact_type(g, a, v)
        if ty is None:
            continue
        tline = "" if ty == "jar" else f"<type>{ty}</type>"
        sline = f"<scope>{scope}</scope>" if scope else ""
        lines.append(f"    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId>"
                     f"<version>{v}</version>{tline}{sline}<exclusions><exclusion><groupId>*</groupId>"
                     f"<artifactId>*</artifactId></exclusion></exclusions></dependency>")
    block = "\n".join(lines)
    text, n = re.subn(r"(<!-- BEGIN android-lock[^>]*-->).*?(<!-- END android-lock -->)",
                      lambda mm: mm.group(1) + "\n" + block + "\n    " + mm.group(2), text, flags=re.S)
    if n != 1:
        raise SystemExit("markers <!-- BEGIN android-lock ... --> / <!-- END android-lock --> not found")
    open(pom_path, "w").write(text)
    if os.environ.get("WHY"):
        for k in sorted(test_sel or sel):
            print(f"{k[0]}:{k[1]}:{(test_sel or sel)[k]}  <- {', '.join(sorted(WHY.get(k, ['(root)'])))}")
    print(f"{len(lines)} artifacts locked "
          f"({sum('<type>aar' in l for l in lines)} aar) into {pom_path}")


# ---------------------------------------------------------------- res
ANDROID_NS = "{http://schemas.android.com/apk/res/android}"


def sha(path):
    return hashlib.sha1(open(path, "rb").read()).hexdigest()


def unpack_aar(aar, out_dir, classes_dest, stamp_dir):
    """AAR -> out_dir/{AndroidManifest.xml,res/,assets/}; classes.jar + libs/*.jar -> classes_dest.
    Skipped when this AAR was already unpacked into the same places."""
    stamp = os.path.join(stamp_dir, hashlib.sha1((aar + classes_dest).encode()).hexdigest())
    digest = sha(aar)
    if os.path.exists(stamp) and open(stamp).read() == digest and os.path.isdir(out_dir):
        return
    shutil.rmtree(out_dir, ignore_errors=True)
    os.makedirs(out_dir)
    lib = os.path.basename(out_dir)
    with zipfile.ZipFile(aar) as z:
        for n in z.namelist():
            if n.endswith("/"):
                continue
            if n.startswith("res/values") and n.endswith(".xml"):
                # aapt (v1) does not know the <id name=".."/> short form that aapt2-built AARs use
                text = z.read(n).decode("utf-8")
                text = re.sub(r"<id\s+name=\"([^\"]+)\"\s*(/>|>\s*</id>)", r'<item type="id" name="\1"/>', text)
                # framework-res 10 (API 29) lacks newer android: attrs used in <declare-styleable>s;
                # drop them here, patch_r() re-adds the R.styleable index field as an alias
                text = re.sub(r"<attr\s+name=\"android:(%s)\"\s*/>" % "|".join(TOO_NEW_ATTRS), "", text)
                dst = os.path.join(out_dir, n)
                os.makedirs(os.path.dirname(dst), exist_ok=True)
                open(dst, "w", encoding="utf-8").write(text)
            elif n == "AndroidManifest.xml" or n.startswith("res/") or n.startswith("assets/"):
                z.extract(n, out_dir)
            elif n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar")):
                with zipfile.ZipFile(io.BytesIO(z.read(n))) as cj:
                    for e in cj.namelist():
                        if e.endswith("/") or e == "META-INF/MANIFEST.MF" or e.endswith("module-info.class"):
                            continue
                        target = e
                        if e.startswith("META-INF/") and e.endswith(".kotlin_module"):
                            # keep names unique once merged: kotlinc reads every META-INF/*.kotlin_module
                            target = "META-INF/" + lib + "__" + os.path.basename(e)
                        dst = os.path.join(classes_dest, target)
                        os.makedirs(os.path.dirname(dst), exist_ok=True)
                        with open(dst, "wb") as fh:
                            fh.write(cj.read(e))
    open(stamp, "w").write(digest)


TOO_NEW_ATTRS = ["lStar"]      # android:lStar is API 31; Debian's framework-res is API 29
TOO_NEW_MANIFEST_ATTRS = ["localeConfig"]


def patch_r(path):
    """Add R.styleable.<S>_android_<attr> = R.styleable.<S>_<attr> for the attrs dropped above."""
    text = open(path).read()
    for attr in TOO_NEW_ATTRS:
        for m in re.finditer(r"public static (?:final )?int (\w+)_%s\s*=\s*(\d+);" % attr, text):
            field = f"{m.group(1)}_android_{attr}"
            if field not in text:
                text = text.replace(m.group(0), m.group(0) + f"\n        public static int {field} = {m.group(2)};")
    open(path, "w").write(text)


def read_list(path):
    if not os.path.exists(path):
        return []
    return [p for p in open(path).read().strip().split(os.pathsep) if p.endswith(".aar")]


def res(basedir, build):
    classes = os.path.join(build, "classes")
    test_classes = os.path.join(build, "test-classes")
    work = os.path.join(build, "android")
    stamp_dir = os.path.join(work, "stamps")
    for d in (classes, test_classes, stamp_dir):
        os.makedirs(d, exist_ok=True)
    # 1) unpack: runtime AARs -> target/classes + res; test-only AARs (androidx.test:monitor ...) -> target/test-classes
    aars = []
    for aar_list, dest in (("aars-main.txt", classes), ("aars-test.txt", test_classes)):
        for aar in read_list(os.path.join(work, aar_list)):
            out = os.path.join(work, "aar", os.path.basename(aar)[:-4])
            unpack_aar(aar, out, dest, stamp_dir)
            if dest == classes:
                aars.append(out)
    # 2) aapt
    manifest = os.path.join(basedir, "src/main/AndroidManifest.xml")
    if not os.path.exists(manifest):
        print("android.py: no src/main/AndroidManifest.xml - resources/R/test_config skipped")
        return
    app_pkg = ET.parse(manifest).getroot().get("package")
    pkgs = []
    res_dirs = [os.path.join(basedir, "src/main/res")]
    for d in aars:
        p = ET.parse(os.path.join(d, "AndroidManifest.xml")).getroot().get("package")
        if p and p != app_pkg and p not in pkgs:
            pkgs.append(p)
        if os.path.isdir(os.path.join(d, "res")) and os.listdir(os.path.join(d, "res")):
            res_dirs.append(os.path.join(d, "res"))
    # fixed ids: an explicit res/values/public.xml wins; otherwise, when the app package has a
    # hand-written R.java, <public> entries are generated from it so aapt reproduces its ids
    app_r = os.path.join(basedir, "src/main/java", *app_pkg.split("."), "R.java")
    hand_rs = sorted(os.path.join(dp, "R.java") for dp, _, fs in os.walk(os.path.join(basedir, "src/main/java"))
                     if "R.java" in fs)
    has_public = any("<public " in open(os.path.join(dp, f), encoding="utf-8", errors="ignore").read()
                     for dp, _, fs in os.walk(os.path.join(basedir, "src/main/res")) for f in fs
                     if dp.rsplit(os.sep, 1)[-1].startswith("values") and f.endswith(".xml"))
    if hand_rs and not has_public:
        pub_dir = os.path.join(work, "public-res")
        os.makedirs(os.path.join(pub_dir, "values"), exist_ok=True)
        ids = {}
        for hand in hand_rs:          # every hand-written R (the app's and library ones) keeps its ids
            ids.update(parse_r(hand))
        # R fields name styles with "_" for "."; aapt v1 checks <public> before it reads the
        # layouts' @+id, so ids are declared here too
        name = lambda k: k.split(".", 1)[1].replace("_", ".") if k.startswith("style.") else k.split(".", 1)[1]
        entries = "".join(f'  <public type="{k.split(".")[0]}" name="{name(k)}" id="0x{v:08x}"/>\n'
                          + (f'  <item type="id" name="{name(k)}"/>\n' if k.startswith("id.") else "")
                          for k, v in sorted(ids.items(), key=lambda kv: kv[1])
                          if not k.startswith("styleable."))
        open(os.path.join(pub_dir, "values", "public.xml"), "w").write(
            f"<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!-- generated from {app_r} -->\n"
            f"<resources>\n{entries}</resources>\n")
        res_dirs.insert(0, pub_dir)      # first -S; the app's res/ and the AARs follow
    framework = os.environ.get("ANDROID_FRAMEWORK_RES", "/usr/share/android-framework-res/framework-res.apk")
    if not shutil.which("aapt") or not os.path.exists(framework):
        raise SystemExit("aapt or %s missing: apt-get install -y aapt android-framework-res" % framework)
    gen = os.path.join(build, "generated-sources", "r")
    gen_tmp = os.path.join(work, "r")
    shutil.rmtree(gen_tmp, ignore_errors=True)
    os.makedirs(gen_tmp)
    apk = os.path.join(work, "resources.ap_")
    # framework-res 10 (API 29) lacks newer manifest attributes (android:localeConfig is API 33):
    # aapt gets a copy without them, Robolectric reads the manifest itself
    aapt_manifest = os.path.join(work, "AndroidManifest.xml")
    open(aapt_manifest, "w").write(re.sub(r'\s+android:(%s)="[^"]*"' % "|".join(TOO_NEW_MANIFEST_ATTRS), "",
                                          open(manifest).read()))
    cmd = ["aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
           "-M", aapt_manifest, "-I", framework, "-F", apk, "-m", "-J", gen_tmp,
           "--non-constant-id"]
    if pkgs:
        cmd += ["--extra-packages", ":".join(pkgs)]
    for r in res_dirs:
        cmd += ["-S", r]
    assets = os.path.join(basedir, "src/main/assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    open(os.path.join(work, "aapt-command.txt"), "w").write(" ".join(cmd) + "\n")
    r = subprocess.run(cmd, stdout=subprocess.PIPE, stderr=subprocess.STDOUT, text=True)
    if r.returncode != 0:
        sys.stderr.write(r.stdout)
        raise SystemExit("aapt failed (command in %s)" % os.path.join(work, "aapt-command.txt"))
    # 3) R.java: skip the ones that are hand-written, but check their ids
    src_java = os.path.join(basedir, "src/main/java")
    shutil.rmtree(gen, ignore_errors=True)
    problems = []
    for d, _, files in os.walk(gen_tmp):
        for f in files:
            rel = os.path.relpath(os.path.join(d, f), gen_tmp)
            hand = os.path.join(src_java, rel)
            if os.path.exists(hand):
                problems += compare_r(hand, os.path.join(d, f))
                continue
            os.makedirs(os.path.dirname(os.path.join(gen, rel)), exist_ok=True)
            shutil.copy(os.path.join(d, f), os.path.join(gen, rel))
            patch_r(os.path.join(gen, rel))
    # all resources share the app package, so its generated R is the whole table
    table = os.path.join(gen_tmp, *app_pkg.split("."), "R.java")
    for hand in hand_rs:
        if not os.path.exists(os.path.join(gen_tmp, os.path.relpath(hand, src_java))):
            problems += compare_r(hand, table)
    if problems:
        sys.stderr.write("hand-written R differs from resource table:\n  " + "\n  ".join(problems[:40]) + "\n")
        raise SystemExit("R mismatch")
    # 4) Robolectric test config
    tc = os.path.join(build, "test-classes", "com", "android", "tools")
    os.makedirs(tc, exist_ok=True)
    assets_dir = assets if os.path.isdir(assets) else os.path.join(work, "assets")
    os.makedirs(assets_dir, exist_ok=True)
    with open(os.path.join(tc, "test_config.properties"), "w") as fh:
        fh.write(f"android_merged_manifest={manifest}\n"
                 f"android_resource_apk={apk}\n"
                 f"android_merged_assets={assets_dir}\n"
                 f"android_custom_package={app_pkg}\n")


def parse_r(path):
    ids, cls = {}, None
    for line in open(path):
        m = re.search(r"class (\w+)", line)
        if m and "static final class" in line:
            cls = m.group(1)
        m = re.search(r"static (?:final )?int (\w+)\s*=\s*(0x[0-9a-fA-F]+);", line)
        if m and cls:
            ids[f"{cls}.{m.group(1)}"] = int(m.group(2), 16)
    return ids


def compare_r(hand, gen):
    h, g = parse_r(hand), parse_r(gen)
    out = []
    for k, v in sorted(h.items()):
        if k.startswith("styleable."):   # attribute indices, not resource ids
            continue
        if k not in g:
            out.append(f"{hand}: {k} not in resource table")
        elif g[k] != v:
            out.append(f"{hand}: {k} = 0x{v:08x} but aapt assigned 0x{g[k]:08x}")
    return out


if __name__ == "__main__":
    if len(sys.argv) >= 2 and sys.argv[1] == "lock":
        lock(sys.argv[2] if len(sys.argv) > 2 else "pom.xml")
    elif len(sys.argv) == 4 and sys.argv[1] == "res":
        res(sys.argv[2], sys.argv[3])
    else:
        sys.exit(__doc__)
