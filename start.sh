#!/usr/bin/env bash
# Builds the MIDlet suite and starts it in MicroEmulator's window, with the stand-ins from stubs/:
# the speaker (sound.sh) and the registration service on 127.0.0.1:8765, to which a copy of the JAD
# (target/local.jad) points the upload. Without a DISPLAY the window opens under Xvfb.
set -e
cd "$(dirname "$0")"
bash stubs/sound.sh
mvn -q -B package -DskipTests
mvn -q -B dependency:build-classpath -Dmdep.includeArtifactIds=microemulator -Dmdep.outputFile=target/emulator.classpath
java stubs/RegistrationService.java 8765 target/uploads &
trap "kill $!" EXIT
cp target/promo.jad target/local.jad
echo "Registration-URL: http://127.0.0.1:8765/service/doUpload.do" >> target/local.jad
run=(java -cp "$(cat target/emulator.classpath)" org.microemu.app.Main --appclasspath target/promo.jar MainClass
  --propertiesjad target/local.jad)
if [ -n "$DISPLAY" ]; then
  "${run[@]}"
else
  command -v xvfb-run >/dev/null || DEBIAN_FRONTEND=noninteractive apt-get install -y -q xvfb >/dev/null
  xvfb-run -a -s "-screen 0 800x600x24" "${run[@]}"
fi
