#!/usr/bin/env bash
# Starts SonarQube 8.9 LTS on 127.0.0.1:9000 with the three plugin jars (build them first with
# `mvn -B verify`), gives the java and xml rules a default quality profile and, given a project
# folder, analyses it and prints the issues found.
# Usage: bash sonarqube.sh [PROJECT_DIR]
set -euo pipefail

root=$(cd "$(dirname "$0")" && pwd)
work=$root/.sonarqube
version=8.9.0.43852
home=$work/sonarqube-$version
scanner=$work/sonar-scanner-cli-5.0.1.3006.jar
url=http://127.0.0.1:9000
auth=admin:admin

if [ "$(id -u)" = 0 ]; then
  # The server runs as this user (its Elasticsearch refuses to run as root), who must reach the clone.
  id sonarqube >/dev/null 2>&1 || useradd -r sonarqube
  runuser -u sonarqube -- test -r "$root" -a -x "$root" || {
    echo "The user sonarqube cannot read $root: clone the repository into a folder that user can read."; exit 1; }
fi

json() { python3 -c "import json, sys; d = json.load(sys.stdin); $1"; }

mkdir -p "$work"
if [ ! -d "$home" ]; then
  mvn -B -q dependency:copy -Dartifact=org.sonarsource.sonarqube:sonar-application:$version:zip -DoutputDirectory="$work"
  unzip -q "$work/sonar-application-$version.zip" -d "$work"
  rm "$work/sonar-application-$version.zip"
  # Loopback only; the JVM option lets its Elasticsearch start on Java 17.
  printf '%s\n' sonar.web.host=127.0.0.1 sonar.search.host=127.0.0.1 \
    sonar.search.javaAdditionalOpts=-XX:+IgnoreUnrecognizedVMOptions >> "$home/conf/sonar.properties"
fi
[ -f "$scanner" ] || mvn -B -q dependency:copy \
  -Dartifact=org.sonarsource.scanner.cli:sonar-scanner-cli:5.0.1.3006 -DoutputDirectory="$work"

pid() { pgrep -f "^java -jar lib/sonar-application-$version.jar" || true; }
if [ -z "$(pid)" ]; then
  rm -f "$home"/extensions/plugins/madriddigital-*.jar
  cp "$root"/001_filesystem/target/madriddigital-*.jar "$root"/002_java/target/madriddigital-*.jar \
    "$root"/003_xml/target/madriddigital-*.jar "$home/extensions/plugins/"
  run=()
  if [ "$(id -u)" = 0 ]; then
    chown -R sonarqube "$home"
    sysctl -qw vm.max_map_count=524288 || true
    run=(runuser -u sonarqube --)
  fi
  (cd "$home" && exec nohup "${run[@]}" bash -c "ulimit -n 20000; exec java -jar lib/sonar-application-$version.jar") \
    > "$work/sonarqube.out" 2>&1 < /dev/null &
  started=$!
  echo "Starting SonarQube (logs: $home/logs)..."
fi
for _ in $(seq 120); do
  curl -s $url/api/system/status | grep -q '"status":"UP"' && break
  [ -z "${started:-}" ] || kill -0 "$started" 2>/dev/null || {
    echo "SonarQube stopped while starting: see $work/sonarqube.out and $home/logs"; exit 1; }
  sleep 5
done
curl -s $url/api/system/status | grep -q '"status":"UP"' || { echo "SonarQube did not start: see $home/logs"; exit 1; }
echo "SonarQube is up at $url (stop it with: kill $(pid))"

# A default profile for java and xml holding every rule of the plugin's repository.
for entry in java:madriddigital-java xml:madriddigital-xml; do
  lang=${entry%%:*}
  repo=${entry#*:}
  name="Madrid Digital $lang"
  key=$(curl -s -u $auth "$url/api/qualityprofiles/search?language=$lang" \
    | json "print(''.join(p['key'] for p in d['profiles'] if p['name'] == '$name'))")
  if [ -z "$key" ]; then
    key=$(curl -s -u $auth -X POST "$url/api/qualityprofiles/create" -d language=$lang --data-urlencode "name=$name" \
      | json "print(d['profile']['key'])")
  fi
  curl -s -u $auth -X POST "$url/api/qualityprofiles/activate_rules" -d targetKey="$key" -d repositories=$repo > /dev/null
  curl -s -u $auth -X POST "$url/api/qualityprofiles/set_default" -d language=$lang --data-urlencode "qualityProfile=$name"
done

[ $# -ge 1 ] || exit 0
project=$(cd "$1" && pwd)
props=$project/sonar-project.properties
args=(-Dsonar.host.url=$url -Dsonar.login=admin -Dsonar.password=admin -Dsonar.userHome="$work/scanner-home")
if [ -f "$props" ]; then
  projectKey=$(sed -n 's/^sonar.projectKey=//p' "$props")
else
  projectKey=$(basename "$project")
  args+=(-Dsonar.projectKey="$projectKey" -Dsonar.sources=.)
fi
mkdir -p "$work/no-binaries"
grep -qs '^sonar.java.binaries' "$props" || args+=(-Dsonar.java.binaries="$work/no-binaries")
(cd "$project" && java -jar "$scanner" "${args[@]}")

task=$(sed -n 's/^ceTaskUrl=//p' "$project/.scannerwork/report-task.txt")
for _ in $(seq 60); do
  status=$(curl -s -u $auth "$task" | json "print(d['task']['status'])")
  [ "$status" = PENDING ] || [ "$status" = IN_PROGRESS ] || break
  sleep 2
done
echo "Report processed: $status"
curl -s -u $auth "$url/api/issues/search?componentKeys=$projectKey&resolved=false&ps=500" | json "
for i in d['issues']:
    print(i['rule'], i['component'].split(':', 1)[-1] + (':%d' % i['line'] if 'line' in i else ''), i['message'], sep='  ')"
