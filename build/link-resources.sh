#!/usr/bin/env bash
# Puts the AARs' classes on the class paths, links the app's resources with theirs through Debian's
# aapt2, writes the R classes (the app's, the packages the code imports, one per AAR) and the
# test config through which Robolectric finds the linked resources.
set -euo pipefail
t=$1; base=$(cd "$t/.." && pwd)
app_packages=us.zoom.videomeetings:com.abhinaytrader.learners
x=$t/aar-res; flat=$t/res-flat; gen=$t/generated-sources/r
rm -rf "$x" "$flat" "$gen"; mkdir -p "$x" "$flat" "$gen" "$t/classes" "$t/test-classes/com/android/tools"
links=()
for aar in "$t"/test-aars/*.aar; do   # the test run's own AARs: classes only
  [ -f "$t/aars/${aar##*/}" ] || { unzip -p "$aar" classes.jar > "$t/test-aar.jar"; unzip -qo "$t/test-aar.jar" -d "$t/test-classes"; }
done
for aar in "$t"/aars/*.aar; do
  n=$(basename "$aar" .aar); d=$x/$n
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$t/classes"; done
  [ -d "$d/res" ] || continue
  # this aapt2 predates <macro>: put each macro's value where it is used
  macro_files=$(grep -rlE '<macro |@macro/' "$d/res" || true)
  [ -n "$macro_files" ] && perl -e '
    local $/; my %m; my %s;
    for my $f (@ARGV) { open(F, $f) or die; $s{$f} = <F>; close F;
      $m{$1} = $2 while $s{$f} =~ /<macro name="([^"]+)">([^<]*)<\/macro>/g }
    for my $f (@ARGV) { my $c = $s{$f}; $c =~ s/\s*<macro name="[^"]+">[^<]*<\/macro>//g;
      1 while $c =~ s/\@macro\/([\w.]+)/$m{$1}/g; open(F, ">", $f) or die; print F $c; close F }' $macro_files
  aapt2 compile --dir "$d/res" -o "$flat/$n.zip"
  links+=(-R "$flat/$n.zip")
done
mkdir -p "$base/src/main/res"
aapt2 compile --dir "$base/src/main/res" -o "$flat/app.zip"
aapt2 link -I "$t/framework/framework.jar" --manifest "$base/src/main/AndroidManifest.xml" \
  --auto-add-overlay "${links[@]}" -R "$flat/app.zip" --java "$gen" --extra-packages "$app_packages" \
  --stable-ids "$base/build/stable-ids.txt" \
  --output-text-symbols "$t/R.txt" -o "$t/resources.ap_"
# one R class per AAR package, with that AAR's symbols and the app's final ids
for d in "$x"/*/; do
  [ -s "$d/R.txt" ] || continue
  pkg=$(perl -0ne 'print $1 if /<manifest[^>]*package="([^"]+)"/' "$d/AndroidManifest.xml")
  [ -f "$gen/${pkg//.//}/R.java" ] && continue
  mkdir -p "$gen/${pkg//.//}"
  perl -e '
    my ($pkg, $app, $lib) = @ARGV; my %v;
    open(A, $app) or die; while (<A>) { chomp; my ($k, $ty, $nm, $val) = split(/ /, $_, 4); $v{"$ty $nm"} = [$k, $val] }
    my %cls; open(L, $lib) or die;
    while (<L>) { chomp; my (undef, $ty, $nm) = split(/ /, $_, 4); my $e = $v{"$ty $nm"} or next;
      my $decl = $e->[0] eq "int[]" ? "int[] $nm = { " . ($e->[1] =~ s/^\{\s*|\s*\}$//gr) . " }" : "int $nm = $e->[1]";
      push @{$cls{$ty}}, "    public static final $decl;\n" }
    print "package $pkg;\n\npublic final class R {\n";
    for my $ty (sort keys %cls) { print "  public static final class $ty {\n", @{$cls{$ty}}, "  }\n" }
    print "}\n";' "$pkg" "$t/R.txt" "$d/R.txt" > "$gen/${pkg//.//}/R.java"
done
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$t/resources.ap_" "$base/src/main/AndroidManifest.xml" \
  > "$t/test-classes/com/android/tools/test_config.properties"
