#!/bin/sh
# Makes the placeholder sounds under src/main/assets/audio (run once; the files are committed).
# Plain tones and filtered noise, mono, 11025 Hz, OGG Vorbis, told apart by pitch. Needs sox.
set -e
out="$(dirname "$0")/../src/main/assets/audio"
mkdir -p "$out"
snd() { name=$1; shift; sox -n -r 11025 -c 1 -C 0 "$out/$name.ogg" "$@"; }

# Ambient loops <scene>_<soft|mid|strong>: 3 s of a soft tone, the scene's base pitch times 1, 1.25 or 1.5.
for pair in wind:175 rain:196 birds:220 ocean:245 fire:260 chimes:295 snow:330 breath:350 night_pond:390; do
  scene=${pair%%:*}; base=${pair#*:}
  snd "${scene}_soft" synth 3 sine "$base" vol 0.3
  snd "${scene}_mid" synth 3 sine "$((base * 5 / 4))" vol 0.3
  snd "${scene}_strong" synth 3 sine "$((base * 3 / 2))" vol 0.3
done

# Touch textures <scene>_<gentle|active>: 2 s loops of noise banded low (gentle) or high (active).
for pair in water:400 sand:1600 hourglass:2400 spinner:700 slime:250; do
  scene=${pair%%:*}; band=${pair#*:}
  snd "${scene}_gentle" synth 2 pinknoise band "$band" "$((band / 2))" vol 0.6
  snd "${scene}_active" synth 2 pinknoise band "$((band * 2))" "$band" vol 0.6
done

# Touch one-shots: bubble pops, slime pops and a tap click (short plucks at distinct pitches).
i=0; for f in 880 990 1110 1245; do snd "pop_$i" synth 0.08 pluck "$f" fade 0 0.08 0.05; i=$((i + 1)); done
i=0; for f in 150 180 210; do snd "slime_$i" synth 0.15 sine "$f" fade 0 0.15 0.12; i=$((i + 1)); done
snd tap synth 0.03 square 2000 fade 0 0.03 0.025 vol 0.5

# Accents: chime notes 0..5 (pentatonic), a log on the fire, snow strokes 0..2.
i=0; for f in 523 587 659 784 880 1047; do snd "chime_$i" synth 1.5 pluck "$f" fade 0 1.5 1.4; i=$((i + 1)); done
snd log synth 0.6 brownnoise lowpass 300 fade 0 0.6 0.5 vol 0.8
i=0; for f in 3000 3600 4300; do snd "snow_$i" synth 0.3 whitenoise band "$f" 800 fade 0.05 0.3 0.2; i=$((i + 1)); done
