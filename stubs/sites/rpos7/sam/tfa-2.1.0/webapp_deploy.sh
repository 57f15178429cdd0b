# Stand-in release of TFA 2.1.0: "installs" it by copying its version file over the one Tomcat serves.
# Run as: sh webapp_deploy.sh tfa tomcat_running, in <site>/WebReporter/dev_help/tfa.
echo "installing $1 2.1.0 ($2)"
cp "$1/version" "../../../tomcat/webapps/$1/version"
