<html>
<head><title>Confirm your e-mail address</title></head>
<body>
<h2>Enter the one-time code sent to your e-mail address</h2>
#if("$!errorMessage" != "")<p><b>Error:</b> $errorMessage</p>#end
<form method="post" action="">
<label>otp <input name="otp"></label><br>
<input type="submit" value="Confirm"></form>
</body></html>
