#!/usr/bin/env bash
# Stand-in for the phone's speaker: Debian's PulseAudio with a null sink, which libasound2-plugins
# makes ALSA's "default" device, so Java Sound (and MicroEmulator's MIDI player on it) has a
# real-time line to play into. Installs what is missing, then starts the daemon once.
set -e
if ! command -v pulseaudio >/dev/null || [ ! -e /etc/alsa/conf.d/99-pulse.conf ]; then
  apt-get update -q >/dev/null
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q pulseaudio libasound2-plugins >/dev/null
fi
if ! pactl info >/dev/null 2>&1; then
  pulseaudio --start --exit-idle-time=-1 -n --load=module-native-protocol-unix \
    --load="module-null-sink sink_name=speaker" 2>/dev/null
  pactl set-default-sink speaker
fi
