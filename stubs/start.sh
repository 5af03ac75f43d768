#!/usr/bin/env bash
# Starts the stand-ins for the outside services in the background:
#   WireMock on port 8089 serves stubs/api (graph, Crossref, DataCite, ORCID, contexts API,
#   manager registry, direct-claim URL); GreenMail takes mail on SMTP port 3025 and shows it
#   at http://127.0.0.1:8080/api/user/<mail>/messages/INBOX.
set -e
cd "$(dirname "$0")/.."
mkdir -p target/stubs
for artifact in org.wiremock:wiremock-standalone:3.13.2 com.icegreen:greenmail-standalone:2.1.13; do
    mvn -q -B dependency:copy -Dartifact="$artifact" -DoutputDirectory=target/stubs
done
nohup java -jar target/stubs/wiremock-standalone-3.13.2.jar --port 8089 --root-dir stubs/api \
    > target/stubs/wiremock.log 2>&1 &
nohup java -Dgreenmail.setup.test.smtp -Dgreenmail.setup.test.api -Dgreenmail.hostname=127.0.0.1 \
    -Dgreenmail.auth.disabled -jar target/stubs/greenmail-standalone-2.1.13.jar \
    > target/stubs/greenmail.log 2>&1 &
for port in 8089 3025; do
    for i in $(seq 1 60); do
        (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null && break
        sleep 1
    done
done
echo "stand-ins started: WireMock on 8089, GreenMail SMTP on 3025 (API on 8080)"
